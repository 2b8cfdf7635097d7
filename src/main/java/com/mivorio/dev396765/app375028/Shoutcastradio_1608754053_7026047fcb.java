/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService and keeps a bound
 * AudioCacheService's per-track states in step with storage and player state. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * When the list is expandable it comes from a PlaylistManager service (load, or expand when
 * nothing saved is found) and arrives as broadcasts; otherwise onCreate builds it directly from
 * resource arrays. Per-track context menu actions (ringtone, notification, alarm, share, track
 * info) pass a pending request through the shared permissionRequest and permissionItem fields
 * across dialogs, system screens and permission callbacks. A background CacheSyncTask corrects
 * cache flags and states, and the list adapter is redrawn when anything changed.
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

public class Shoutcastradio_1608754053_7026047fcb extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Fields
	private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Views
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next lookup
     * finds the view again, and updateNowPlaying uses the null value as its cue to refresh the
     * title.
     */
    private TextView trackTitleView;
    /**
     * Found only when a Stopped state broadcast arrives, and set to null again in onStop. While it
     * is null, progress updates go to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Set in onCreate from the audio_main layout. playTrack, the receivers and onClick call
     * getAdapter on it without a null check, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved as "listIndex" by saveScrollPosition, and
     * restoreScrollPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * The three control buttons are looked up lazily and re-used. updatePlayButtons keeps play and
	 * pause mutually exclusive, so exactly one of them is visible once both are found.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * Set only by onCreateOptionsMenu and only when needRefreshAction is true. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady and does not animate.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated in onCreateDialog for dialog 2. setTrackInfo fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only while it is registered. onStart registers it and onStop
     * unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Share
	int shareTitleId = -1;

    // Permissions
    private int permissionRequest = -1;
    /**
     * Together with permissionRequest this holds the pending sound request: the type (1 ringtone,
     * 2 notification, 3 alarm) and the playlist position. Both are -1 when nothing is pending and
     * are reset together on every cancel, denial and completion path.
     */
    private int permissionItem = -1;

    // Player mode
    private PlayerType playerMode = PlayerType.STREAM;

    // Toast and colors
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the banner swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // Playlist features
    private boolean ringtoneEnabled = true;
    /**
     * These flags control which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Set in onServiceConnected and set to null in onDestroy. Every use checks it for null first,
     * except the prev and next branches, which are reached only after isPlayingPlaylist has
     * confirmed it is non-null.
     */
    private AudioService audioService;
	/**
	 * When set, the first track is played once both the list and the service are ready.
	 * refreshTrackList and onServiceConnected clear it.
	 */
	private boolean autoPlayPending;
    private boolean shareActionEnabled = true;
    /**
     * Decides how onCreate gets the list (manager service or resource arrays), whether onStop
     * saves it and whether onRestart reloads it. It is saved across recreation.
     */
    private boolean playlistExpandable;

    // State variables
	private String statusText;
    /**
     * Stops onStart from issuing a second bind while one is in flight. onStop clears it after
     * unbinding.
     */
    private boolean bindPending = false;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack binds
     * when it is false.
     */
    private boolean serviceBound = false;
    private boolean retainingInstance;
    /**
     * Records a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu checks it and starts the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item. It is set when the list is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

	/**
	 * The visibility the blink runnable applies on its next tick. Each tick flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created when the activity is constructed. showTrackInfo and onPrepareDialog post to it so
	 * that dialog and view work runs on this handler's thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1; // Display orientation

    // Track Info
	boolean showingTrackInfo;
	/**
	 * Text shown in the track info dialog. showTrackInfo fills it, setTrackInfo displays it, and
	 * it is written to and read back from the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched or was last requested. It is saved as
	 * "GettingTrackInfo", and a non-null restored value changes the playlist age limit used in
	 * onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a stream uri against this value. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info dialog's ScrollView. It is captured in onSaveInstanceState,
	 * restored in onCreate and reset to 0 by refreshTrackInfo.
	 */
	int trackInfoScrollY;

    // Cache activity
    private AudioCacheService cacheService;
    /**
     * Managed the same way as serviceBound, but for the cache service.
     */
    private boolean cacheBound;
	private TrackInfoLoader cacheLoadTask;
	/**
	 * At most one sync task is tracked: startCacheSync cancels the previous task before replacing
	 * it, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
    /**
     * Launch intent's "AutoPlayTrack" index, or -1. It is read only on a fresh start and consumed,
     * then set back to -1, by whichever of refreshTrackList or onServiceConnected finds both the
     * list and the service ready.
     */
    private int autoPlayTrack = -1;
    private int swatchColor;
    /**
     * The list the activity shows. Playlist broadcasts replace it, and onServiceConnected may
     * replace it with the service's own copy when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * uri when the item has a URL, and wraps the result in the listening_to string. For example,
     * title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is present. A bare title has no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // The uri is appended after the title text, separated by a space, only when hasUrl
                // reports one.
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone becomes the text. This branch does not check
                // hasUrl.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A null item or an item with neither title nor uri still reaches this line, with an empty
        // argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request in the shared fields first, because the rationale dialog and
     * onRequestPermissionsResult read them later. If the permission is missing it asks the user,
     * showing the rationale first when Android recommends it, and stops. If the permission is
     * already granted it sets the sound immediately and clears the pending fields.
     */
    private void requestStorageThenSetSound(int requestType, int position) {
        permissionRequest = requestType;
        permissionItem = position;
        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Permission NOT GRANTED and should explain to user

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks again, using the stored permissionRequest as the request
                                // code so onRequestPermissionsResult can map it back. Any other
                                // button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission again. It should show this time.
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1608754053_7026047fcb.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        },
                        // Cancelling the dialog drops the pending request
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog with back or an outside tap clears the same
                            // fields as the Cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        });

            } else {

                // Permission NOT GRANTED and should NOT explain to user

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);

            }

            // Wait for the request result in onRequestPermissionsResult

        } else {

            // Permission is already there, so set the sound now

            switch (requestType) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm.
                // onRequestPermissionsResult uses the same mapping.
                case 1:
                    // permissionItem was assigned from position at the start of this method, so it
                    // is the tapped row.
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset after the immediate path so a later permission callback cannot repeat this
            // request.
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON list, passing the age limit as an
     * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1608754053_7026047fcb_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1608754053_7026047fcb_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the lookup state right away, then posts the UI work: remove the progress dialog,
     * build the title and status text, blank artist, album and year, take the description from the
     * item, reset the scroll and show dialog 2. onPrepareDialog then fills the dialog through
     * setTrackInfo.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackInfo trackInfo) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Show track info results
                    String shoutcast = "";
                    // Compared by reference against TrackInfo.empty(), so only a real result adds
                    // the song line and the status block.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's current song goes under the item title after a blank line.
                        // For example, title "Station" with song "Live Song" gives "Station", an
                        // empty line, then "Live Song".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
                        // One line each for online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, max listeners and
                        // bitrate, joined with the platform line separator.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Resets the scroll so a new result starts at the top of the dialog.
                    refreshTrackInfo();
                    showingTrackInfo = true;
                    showDialog(2);
                    // Log details
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * The mode is applied to both the local list and the player's list, then saved under
     * PLAYLIST_MODE, which getPlaylistOrder reads first.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set in playlist
        if (playlist != null) {
            // The local list and the service's list can be separate objects, so each one is
            // updated if present.
            playlist.shuffleMode = shuffleMode;
        }
        // Set in player
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        // Save
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name. getPlaylistOrder parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Alert user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service through its setter and to the local list, then saves
     * it under REPEAT_MODE. A toast is shown only when a non-empty message is given. Playlist
     * broadcasts later set the local list's repeat mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set in playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Alert user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        // Only the references are dropped here. The task is not cancelled, unlike in the progress
        // dialog's cancel listener.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * setTrackInfo scrolls the description to this offset, so zero makes the dialog start at the
     * top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void setTrackInfo() {
        // Does nothing unless the dialog is marked as showing and its view has been inflated by
        // onCreateDialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView text;
                View sectionHeader, sectionDivider;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // For each optional section the heading, divider and text are shown or hidden
                // together, so an empty field leaves no orphan heading.
                sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
                sectionDivider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Show artist if available
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                sectionHeader = trackInfoView.findViewById(R.id.album_heading);
                sectionDivider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Show album if available
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                sectionHeader = trackInfoView.findViewById(R.id.year_heading);
                sectionDivider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Show year if available
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Show shoutcast info if available
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                sectionHeader = trackInfoView.findViewById(R.id.description_heading);
                sectionDivider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Show description if available
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is applied only when a description exists. It is posted
                        // so that it runs after the new text has been laid out.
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
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The same listener serves both OK and Cancel, so callers switch on the button id. The cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Pause is shown only when the caller reports progress and the service is playing this
     * activity's list; otherwise play is shown. For example, while the service plays a different
     * list, play stays visible even during playback.
     */
    private void updatePlayButtons(boolean blnShowingProgress) {
        boolean shouldShowPauseButton = blnShowingProgress && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the cache service is not bound or the path is empty. Otherwise the service
     * maps the name to a file path and the file's presence decides the result.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri different from lastBadHtml, false for null. A null lastBadHtml
     * makes every non-null uri count as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On Android versions that gate system settings writes, this asks for that access through the
     * system settings screen. The answer comes back to onActivityResult with request code 50,
     * which then continues into requestStorageThenSetSound with the stored request.
     */
    private void requestWriteSettings(int requestType, int position) {
        permissionRequest = requestType;
        permissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the system settings screen for the permission;
                                // the result is handled in onActivityResult
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the settings screen at this application's package.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                },
                // Cancelling the dialog drops the pending request
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
    }

    /**
     * A single Toast is created on first use and re-used, with its text replaced each time. Null
     * or empty messages are ignored.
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
     * With -1, the primary color comes from the toolbar theme's text color when that theme
     * attribute resolves; otherwise primaryColor keeps its current value. Any other value becomes
     * the primary color directly. The accent color is then derived from the theme when available.
     * Only the primary color tints the play, pause and stop icons and colors the title and time
     * text.
     */
    private void applyThemeColor(int themeColor) {
        // Theme - check for theme attr, use if present
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;
        
        // Resolved again because the first lookup happens only on the -1 path.
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }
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
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and (for ringtones only) the device has telephony. Each
     * failed check shows a long toast. When all pass, SetRingtoneService is started with the item,
     * the playlist folder and the type; it reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(int contextItem, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(contextItem)) {
                trackItem = playlist.getItem(contextItem);
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * While the view is missing, each call looks it up again, so text set before inflation is
     * dropped and not queued.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            // Not found yet, so try once more
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            // There is a time display, so use it
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is kept even when no view exists yet. It is saved across recreation and compared
     * with no_track in the Stopped and text-change handling.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            // Not found yet, so try once more
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            // There is a title display, so use it
            trackTitleView.setText(value);
        }
    }

    /**
     * Order matters: the local index is set, the item is fetched from the adapter (so adapter rows
     * must match playlist indices), the service is pointed at this list and started with the
     * index, and then it is bound if needed. When already bound, the now-playing UI is refreshed
     * immediately; otherwise onServiceConnected refreshes it.
     */
    private void playTrack(int index) {
        // update current index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // track has clicked, fire intent for media player service
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every path that hands this list to the service sets player type 3, matching the
            // PLAYER_TYPE extra used in onStart and onClick.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Play the right item
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clear
            trackTitleView = null;
            // is the service bound?
            if (!serviceBound) {
                // Bind service to audio
                bindPending = true;
                // Binds with the same intent that was just started, so the bound instance is the
                // one that received the play command.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lowercases the analytics type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Prepares a template playlist with this activity's id, automatic source, the saved shuffle
     * order and repeat OFF. It is stored in PlaylistManager's static slot before the EXPAND
     * service is started with the four resource arrays and told to save afterwards. The refresh
     * animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1608754053_7026047fcb_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Shoutcastradio_1608754053_7026047fcb/radio_playlist_47";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1608754053_7026047fcb_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608754053_7026047fcb_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608754053_7026047fcb_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608754053_7026047fcb_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608754053_7026047fcb_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754053_7026047fcb_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll. When both the list and the service exist it handles a pending auto-play.
     * autoPlayTrack is cleared even when nothing was started, and autoPlayPending is cleared too.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608754053_7026047fcb);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            // With no list or no service the auto-play fields are left untouched, so
            // onServiceConnected can act on them later.
            if (playlist != null && audioService != null) {
                // Was playlist changed while waiting?
                if (autoPlayTrack >= 0) {
                    // Start player
                    boolean trackAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !trackAlreadyPlaying).
                    if (audioService.isStopped() || audioService.isPaused() && !trackAlreadyPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when the player was already busy, so the launch request is used
                    // at most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    // Was play begun while list was out of date?
                    boolean trackAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !trackAlreadyPlaying) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds scroll and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference is used first, then the current playlist's mode, then the player's,
     * and SEQUENTIAL when none is available.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible. When a list exists
     * it also saves the playback state name and the current index. Nothing is saved before the
     * layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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
     * True only when both the service and the list exist and the service's list isSameAs this one.
     * Most UI updates driven by the service use this as their gate.
     */
    private boolean isPlayingPlaylist() {
        boolean result;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Below Android 6.0 the settings write permission is granted at install time, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // Permission granted during install
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE returns
     * false, which blocks the ringtone option in both the menu and setItemAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; read-only mounts return
     * false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        // Has menu been created yet?
        // Also track progress desired here
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so an animation requested before the menu existed is
     * cancelled as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. A position of -1 shows "0:00". While playing,
     * the progress loop is rescheduled one second out; removing callbacks first keeps a single
     * loop running.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only after the view reference was reset, for
                // example by playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current list in PlaylistManager's static slot and then starts the SAVE service.
     * Completion arrives as PLAYLIST_SAVED, which needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1608754053_7026047fcb_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754053_7026047fcb_playlist.json");
        Shoutcastradio_1608754053_7026047fcb_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Sync the player's playlist with the given manager playlist
    private void syncPlayerPlaylist(Playlist managerPlaylist) {
        // When the player's list does not match the local list and is not the same list as the
        // given one, the method returns before setPlaylist, so the player keeps its own list.
        // Otherwise it tries to keep the player's track: it uses the player's index if that slot
        // still holds the current item, else it searches the given list by item and then by uri.
        // It then copies the player's state and points the player at the given list.
        if (audioService != null && managerPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(managerPlaylist)) {
                        return;
                    }
                    // Try to restore track index
                    int playerIndex = playerPlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item differs from the playing item, means
                    // the position has to be found again in the new list.
                    if (playerIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(playerIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        playerIndex = -1;
                        if (currentItem != null) {
                            playerIndex = managerPlaylist.indexOf(currentItem);
                            if (playerIndex == -1) {
                                playerIndex = managerPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // If neither search finds the item, the given list keeps its own current
                    // index.
                    if (managerPlaylist.isValidIndex(playerIndex)) {
                        managerPlaylist.setCurrentIndex(playerIndex);
                    }
                }
                managerPlaylist.playbackState = audioService.getState();
            }
            // Set player playlist for initial update of indicator
            audioService.setPlaylist(managerPlaylist);
            audioService.playerType = 3;
        }
    }

    // Callbacks

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, marks it bound and refreshes the UI, and starts the
        // blink when this list is paused. It then joins lists: an empty player list receives this
        // list; a player list that isSameAs this one replaces the local reference so the row
        // indicators show the player's state. Any pending auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Show playlist position and stuff
            updateNowPlaying();
            // Is this a paused playlist?
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start flashing the track time
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Sync with saved playlist
            if (playlist == null || audioService == null) return;
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A missing or empty player list is replaced without checking identity, because there
            // is nothing in it to keep.
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else {
                if (playlist.isSameAs(audioServicePlaylist)) {
                    // Use the player's copy of the list
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Force indicator update
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache file, asks the service to load this activity's cache data, and starts
        // a sync so row states reflect storage right after binding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Load cache data
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Shoutcastradio_1608754053_7026047fcb_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick alternates the time view between visible and invisible. The Paused handling starts
     * it, and the Preparing, Stopped and Playing handling stop it and force the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service position on the seek bar (when found) and in the time text, and
     * reschedules itself one second later while playing. Without a seek bar it updates only the
     * text and reschedules on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Implementation

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the list from the manager's
     * static slot; NOT_LOADED starts an expand; ERROR stops the refresh animation only for an
     * expand failure. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Now have a playlist from storage. Could be brand new or it could be an update
                Playlist newPlaylist = null;
                // Evaluated before the local list is replaced. It is true when the service has no
                // list or still holds the old local list, and in that case the service is moved to
                // the new list below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                newPlaylist = Shoutcastradio_1608754053_7026047fcb_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    // A loaded list always takes repeat OFF here, while the shuffle order comes
                    // from the saved preference.
                    playlist.shuffleMode = shuffleMode;
                    // Sync with player
                    syncPlayerPlaylist(playlist);
                    refreshTrackList();
                    // Written back at once so the saved copy carries the modes and index just
                    // applied.
                    savePlaylist();
                    // wasPlaying implies audioService was non-null, so this call needs no separate
                    // check.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Update play UI
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start flashing the track time
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't find a saved, current playlist, so build a new one
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been rebuilt
                Playlist newPlaylist = null;
                // Same rule as for a loaded list. No save is needed here because the expand
                // request asked the manager to save after expanding.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                newPlaylist = Shoutcastradio_1608754053_7026047fcb_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync with player
                    syncPlayerPlaylist(playlist);
                    refreshTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped whether or not a list arrived, so a failed rebuild does not leave the
                // animation running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error saving, loading or expanding the playlist
                String errorString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus) {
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
     * Ignores every service broadcast unless the service is playing this activity's list.
     * STATE_CHANGED updates the buttons, blink, title and progress for each state, then redraws
     * the rows and resyncs the cache. POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED update the
     * time and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting: its title is shown, pause is displayed, the blink
                    // is stopped and progress is reset.
                    case Preparing:
                        // Show new track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // Stop flashing the track time
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            // Not found yet, so try once more
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // There is a seekbar, so use it
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        // Stop flashing the track time
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Start flashing the track time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Resynced because the playing, streaming and paused states in the cache depend on
                // the player state that just changed.
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A stopped player with a real title shows an
                // empty title instead, which matches the Stopped state handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Cancels any running sync before starting a new one. The activity must be assigned before
     * execute because doInBackground reads it.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Runs on a background thread and reads the activity's list and services directly. For each
     * track it corrects cache flags against the file on storage, resumes queued downloads when
     * downloading is allowed, resets stale playing or streaming states to STOPPED, and marks the
     * current track as playing, streaming or paused. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1608754053_7026047fcb activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Don't update if no list
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return dirty;
            }
            // Track which items are present and verify status depending on storage and network state
            boolean storageMounted = isStorageMounted();
            boolean isMobile = NetworkState.isDownloadAllowed();
            // Reset status of playing/streaming items
            AudioItem audioItem;
            if (activity.audioService != null) {
                boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another list is playing, an empty item is compared instead. isCurrent also
                // gates every use of same, so no track of this list is marked current.
                audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int maxIndex = activity.playlist.size();
                // Check all cache items
                for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean same = item.isSameAs(audioItem);
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            // A flagged entry stays flagged only with storage mounted and its file still
                            // present. The same test promotes a DOWNLOADED entry to flagged, and
                            // otherwise resets it to NONE.
                            boolean good = storageMounted && activity.cacheFileExists(cacheItem.fileName);
                            if (!good) {
                                // No longer in cache, so clear flag
                                activity.cacheService.setItemFlag(url, false);
                                dirty = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean good = storageMounted && activity.cacheFileExists(cacheItem.fileName);
                            if (good) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                // No longer completely in cache, so clear state
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            dirty = true;
                        }
                        // Resume as necessary
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are resumed only when downloading is allowed, and never for
                        // live streams.
                        if (isMobile && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrent || !same) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }
                    // Update status
                    if (isCurrent && same) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            dirty = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            dirty = true;
                        }
                    }
                }
            } else {
                // Check all cache items
                int maxIndex = activity.playlist.size();
                for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean good = storageMounted && activity.cacheFileExists(cacheItem.fileName);
                            if (!good) {
                                // No longer in cache, so clear flag
                                activity.cacheService.setItemFlag(url, false);
                                dirty = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean good = storageMounted && activity.cacheFileExists(cacheItem.fileName);
                            if (good) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                // No longer completely in cache, so clear state
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            dirty = true;
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // When complete, force UI update
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1608754053_7026047fcb_activity_title);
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
    protected void setContentView() {
        // audio_main must contain the views onCreate looks up, including the recycler and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettings. If access is now
     * granted and a request is still pending, it continues to the storage permission step;
     * otherwise the pending fields are cleared. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionItem != -1) {
                        requestStorageThenSetSound(permissionRequest, permissionItem);
                    }
                } else {
                    permissionRequest = -1;
                    permissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
    }
    
    /**
     * Play, pause and stop act only when the service is bound. Prev and next go to the service
     * when it plays this list, otherwise they move the local index and redraw the rows. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// fire intent for media player service
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Play the right item
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the list's current index, or at 0 when there is no list.
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754053_7026047fcb");
                    }
					break;
				case R.id.pause:
					if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
					break;
				case R.id.stop:
					if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
					break;
				case R.id.prev:
					if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
				case R.id.indicator_shuffle:
					// Toggle between sequential and shuffled order
					if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
					break;
				case R.id.indicator_repeat:
					// Toggle list repeat mode
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The cycle starts from the local list's mode, or from OFF when there is no
                    // list.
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
					break;
			}
		}
    }
    
	/**
	 * The item id carries the list position set by onCreateItemContextMenu, and the group id picks
	 * the action. Group 6 opens track info and any unknown group goes to super. Sound groups ask
	 * for settings write access first and then storage permission. Handled actions return true,
	 * and play actions are logged once at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the position of the item
		int itemId = item.getItemId();
		if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is track info, handled in the else branch below.
            if (groupId != 6) {
                boolean logPlay = false;
                switch (groupId) {
                    case 1: // Ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2: // Notification
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3: // Alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4: // Share
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // The fallback builds the same listening_to text with the
                                    // application's name.
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, shareTitleId));
                                    }
                                    // Create intent
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Two PendingIntents are built, each with its own request code from
                    // RequestCodes: one that loads this playlist and one that plays the item,
                    // which carries the load intent. The cache service receives the play intent
                    // directly when bound; otherwise a DOWNLOAD intent starts it with autoplay on.
                    case 11: { // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Build the autoplay intent
                                int autoPlayRequestCode = RequestCodes.next();
                                Playlist itemPlaylist = playlist;
                                String itemTitle = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                                if (itemPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608754053_7026047fcb_PlaylistManager.getExtrasPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", itemTitle);
                                }
                                Intent loadIntent = Shoutcastradio_1608754053_7026047fcb_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1608754053_7026047fcb_playlist.json");
                                // Flags of 0 mean an existing PendingIntent with the same request
                                // code is reused as is, which is why a fresh request code is taken
                                // for each.
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // Build the pending autoplay intent
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        // Build the download intent
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    logPlay = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: { // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Without a bound cache service the download is sent as a service
                                // intent with autoplay off.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: { // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    // Groups 14 and 15 share one play action.
                    case 15: { // Play
                        playTrack(itemId);
                        logPlay = true;
                        break;
                    }
                    case 16: { // Pause
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                    case 17: { // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    // The saved progress is reset to 0. Playback is stopped only when the row is
                    // the current track of the list being played.
                    case 18: { // Reset
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                // Force indicator update
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: { // Delete cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Like the download action, this uses a service intent when the
                                // cache service is not bound.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCacheFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logPlay) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754053_7026047fcb");
                }
            } else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
		return super.onContextItemSelected(item);
	}

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play extra on a fresh
     * start only, then gets the playlist. If the manager is already loading or expanding, only the
     * refresh state is restored; an expandable list is loaded from storage; otherwise the list is
     * built from resource arrays straight away. Volume keys, the banner, the rotation and the
     * theme colors come last.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set main card title
        setToolbarTitle(R.string.Shoutcastradio_1608754053_7026047fcb_activity_title);
        boolean restoreTrackInfo = false;
        // Set up audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // A null result from inflate leaves the stub hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // Set up adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Share info
        if (shareTitleId == -1) {
            shareTitleId = AppInfo.getAppNameResId(this);
        }
        // Restore activity state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item signals that track info was being fetched before recreation.
            restoreTrackInfo = trackInfoItem != null;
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
        // Check for auto play option
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A recreated activity ignores the extra so a rotation does not restart the launch
            // track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Is a (re)load already in progress?
        if (Shoutcastradio_1608754053_7026047fcb_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same expandable result on a fresh
                // start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754053_7026047fcb_track_types, R.array.Shoutcastradio_1608754053_7026047fcb_track_files);
            }
            // Show refresh progress
            if (Shoutcastradio_1608754053_7026047fcb_PlaylistManager.isExpanding(this)) {
                // The refresh animation is shown only for an expand; a load in progress shows
                // nothing.
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754053_7026047fcb_track_types, R.array.Shoutcastradio_1608754053_7026047fcb_track_files);
            if (playlistExpandable) {
                // Load saved list
                needRefreshAction = true;
                // A fresh start accepts a saved list up to 24 hours old. While track info is shown
                // or being restored, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Shoutcastradio_1608754053_7026047fcb/radio_playlist_47";
                playlistExpander = playlistExpander.fromResources(this, R.array.Shoutcastradio_1608754053_7026047fcb_track_files, R.array.Shoutcastradio_1608754053_7026047fcb_track_titles, R.array.Shoutcastradio_1608754053_7026047fcb_track_descriptions, R.array.Shoutcastradio_1608754053_7026047fcb_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                // The non-expandable path builds the list synchronously, so no manager broadcast
                // follows and the adapter is filled here.
                playlist = playlistExpander.build();
                // Update adapter
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel handlers clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog. Cancelling it stops the running lookup and removes the
     * dialog so the next showDialog(3) creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when a refresh can apply, and it starts any animation requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
	public void onDestroy() {
        // Cancels any running info lookup and drops the service reference before the activity is
        // torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
		super.onDestroy();
    }

    /**
     * Returns true for handled items through resumeRequired. The shuffle items leave it false, so
     * super is consulted for them. The repeat items count as handled only when a playlist exists.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        boolean resumeRequired = false;
		int itemId = item.getItemId();
    	switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
				resumeRequired = true;
				break;
    		case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    resumeRequired = true;
			    }
    			break;
    		case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resumeRequired = true;
			    }
    			break;
    		case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resumeRequired = true;
            	}
    			break;
    		case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                resumeRequired = false;
    			break;
    		case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                resumeRequired = false;
    			break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                resumeRequired = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                AudioItem audioItem;
                // Currently playing or paused track
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    // Add URL if any
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                // Get default if not found
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, shareTitleId));
                }
                // Create intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                resumeRequired = true;
                break;
            case R.id.refresh:
                // The scroll is saved before the rebuild replaces the list, so refreshTrackList
                // can restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608754053_7026047fcb");
                Analytics.logEvent("Radio", "Refresh", null);
                resumeRequired = true;
                break;
    	}
        return resumeRequired || super.onOptionsItemSelected(item);
    }

    @Override
	public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 the view is filled from the fields. For dialog 3 a lookup starts. Live streams
     * use StreamInfoTask when isNewBadHtml is true, otherwise an empty result is shown at once.
     * Bundled assets are read through a file descriptor, and anything else is fetched over the
     * network. A null item posts the error handler.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                setTrackInfo();
                break;
            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Shoutcastradio_1608754053_7026047fcb_StreamInfoListener(this, audioItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final Shoutcastradio_1608754053_7026047fcb_MetadataCallback listener = new Shoutcastradio_1608754053_7026047fcb_MetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Build path
                                String url = audioItem.uri;
                                String albumId = playlist != null ? playlist.folder : null;
                                String assetPath;
                                // With a folder, the asset path is folder plus "/" plus uri; for
                                // example "rock" and "a.mp3" give "rock/a.mp3". Without a folder
                                // the uri is used alone.
                                if (albumId == null || "".equals(albumId)) {
                                    assetPath = url;
                                } else {
                                    assetPath = albumId + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then clears the lookup and posts the fallback, which shows
                                // what is already known.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clean up and show what is known
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Shoutcastradio_1608754053_7026047fcb_TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            // Try getting from network
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Clean up
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1608754053_7026047fcb_TrackInfoError(this));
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
     * Codes 1 to 3 map to ringtone, notification and alarm, and only the first grant result is
     * checked. The pending fields are cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset flags
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Runs only for an expandable list. Based on the manager's stored status, an EXPANDED list is
     * rebuilt and a SAVED list is reloaded with the 24-hour age limit.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Check to see if a refresh is still required
            PlaylistStatus playlistStatus = Shoutcastradio_1608754053_7026047fcb_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back. The dialog scroll is captured from the live view
     * only while track info is showing, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or a bind is in flight,
     * binds the cache service and registers the three receivers. Each receiver is registered only
     * while its field is null, so repeated starts do not register twice. updateNowPlaying then
     * restarts the progress loop.
     */
    @Override
	public void onStart() {
        super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

        // Create a connection to the service
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent startIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                // The START action with player type 3 creates the service if needed. The
                // connection callback then takes over.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // A second bind can be issued while an earlier cache bind is still pending, because there
        // is no pending flag for this service.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up foreground broadcast receiver
		if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }
    
    @Override
	public void onStop() {
		super.onStop();
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable) {
            // If expandable, save it anyway
            if (!Shoutcastradio_1608754053_7026047fcb_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting this lets the next onStart bind again.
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
        // The progress loop ends here; onStart's updateNowPlaying starts it again.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // Make sure receiver views are empty as well
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred request, since the menu may be rebuilt before the next start.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The banner swatch goes to
     * applyThemeColor, where -1 selects the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bannerSwatchColor) {
        // Controls background
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llContentLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llContentLayout != null) {
                llContentLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(bannerSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored. A tap plays the row through playTrack and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754053_7026047fcb");
        }
    }

    /**
     * Each entry uses the row position as its item id and a fixed group id (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
		// Delegates to the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// Class names are read from the activity_000_classes string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

}
