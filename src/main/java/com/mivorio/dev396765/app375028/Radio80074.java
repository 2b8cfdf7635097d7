/*
 * Runs a radio-style player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for per-track cache state. Playback
 * changes come back as local broadcasts to AudioServiceReceiver, which updates the title, the time
 * text and the play/pause buttons. PlaylistManagerReceiver swaps in playlists that
 * Radio80074_PlaylistManager has loaded or expanded. Bindings and receivers are set up in onStart
 * and released in onStop, so any code that uses the services checks them for null first.
 * Long-pressing a track offers a track-info lookup, sharing, or setting the track as a ringtone,
 * notification or alarm sound; the last three carry the choice through pendingPermissionRequest
 * and pendingItemIndex across the permission callbacks.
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
 * The activity is its own click listener for the player buttons and, through refreshList, the
 * item-click and context-menu listener handed to PlaylistAdapter.
 */
public class Radio80074 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * -1 means no value yet. onCreate fills it from AppInfo.getAppNameResId only while it is still
     * -1. The share paths use it to fall back to the app name when no track text can be built.
     */
    int appId = -1;
    /**
     * Set in serviceConnection.onServiceConnected from the binder and nulled in onDestroy. Every
     * use outside the connection callback checks it for null, because it stays null until the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only once the connection callback runs. bindPending is set as soon
     * as bindService is called. Together they stop onStart and playTrack from binding a second
     * time while a bind is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set only by onToolbarSwatchReady when it gets a real color, and then used as the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * Both colors are recomputed by applyToolbarTheme. iconColor tints the play, pause and stop
     * icons and the title and time text.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is replaced when a load or expand broadcast arrives, and
     * by the service's own instance when onServiceConnected finds that the two lists are the same.
     */
    private Playlist playlist;
    private Radio80074.AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private Radio80074.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Becomes true only inside cacheServiceConnection.onServiceConnected; onStop unbinds and
     * clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheStatusListener;

    /**
     * Whether the resource track arrays describe a playlist that must be loaded or expanded by the
     * playlist manager, rather than built in place. It also decides whether onStop saves the
     * playlist and whether onRestart reloads it. It is kept across recreation through the instance
     * state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that a refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh menu item is kept or removed when the options menu is built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check simply
     * returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * First step when the app may not write system settings. It records which sound type and row
     * are wanted, then asks the user to allow it. OK opens the system write-settings screen for
     * this app with request code 50, and onActivityResult resumes from there. Cancel, back or
     * tapping outside clears the pending request so a later result cannot act on it.
     */
    private void requestWriteSettingsAndApply(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry
                    // instead of the general list.
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // The negative button and any other button share the reset path, so only OK
                    // keeps the pending request.
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step: the storage write permission. The request is saved as pending first, because
     * the grant arrives later in onRequestPermissionsResult. Without the permission it shows a
     * rationale dialog when the platform asks for one, or requests the permission at once; either
     * way rq is the request code. With the permission it applies the sound right away and clears
     * the pending state. Example: rq 2 and item 5 with permission already granted calls
     * applySoundToItem(5, TYPE_NOTIFICATION).
     */
    private void applySoundWithPermission(int rq, int itemIndex) {
        pendingPermissionRequest = rq;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionRequest at click time; it still equals rq
                                // unless the dialog was cancelled first, which sets it to -1.
                                ActivityCompat.requestPermissions(Radio80074.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Using rq as the request code lets onRequestPermissionsResult pick the sound type
                // just by switching on the code.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, rq);
            }
        } else {
            switch (rq) {
            case PERMISSION_REQUEST_RINGTONE:
                applySoundToItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                applySoundToItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                applySoundToItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            // An unknown code applies nothing, but the pending state is still cleared below.
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * These values are both the sound-request markers and the permission request codes; -1 in the
     * pending fields means no request. They must not clash with codes the superclass handles,
     * because onRequestPermissionsResult passes only unknown codes on to super.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Gate both the context-menu entries and their handlers in onContextItemSelected; all four
     * start enabled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShareItem = true;

    /**
     * Runs a series of checks, each of which shows a toast and stops on failure: external storage
     * is mounted, a playlist exists, the index is valid, the item is not a live stream, and a
     * ringtone needs a phone-capable device. If all pass, SetRingtoneService does the work, given
     * the item, the playlist folder and the RingtoneManager type. Its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void applySoundToItem(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ?
                playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // isCellular is false only when telephony reports PHONE_TYPE_NONE. That case blocks
        // ringtones alone; notification and alarm sounds still go through.
        if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted and anything else throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            name = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" share text. A titled item becomes the title followed by its
     * non-empty album, artist and year in that order, comma-separated inside one pair of
     * parentheses, and then the URI after a space when hasUrl is true. An untitled item uses its
     * URI alone, or nothing. Example: title "Song", empty album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". A null item still goes through the listening_to format with empty info.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are opened only when at least one field is present, so a title with
                // no metadata stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;

                        if (haveArtist) {
                            title = title + ", " + artist;

                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (haveArtist) {
                            title = title + artist;

                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                info = title;
                if (item.hasUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }

                    info += item.uri;
                }
            } else {
                // Without a title, the text is the URI when there is one and otherwise stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Null or empty text is ignored. A single Toast is created lazily and then reused, so each
     * later message only changes its text and shows it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarColor of -1 means no explicit color: the text color of the resolved toolbar_theme
     * is used instead. If that attribute does not resolve, iconColor keeps its previous value. The
     * parameter hides the field of the same name, and the field is not changed here. accentColor
     * then takes the theme's secondary color, falling back to iconColor. Finally the play, pause
     * and stop icons and the title and time text are tinted, each only if its view exists.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = toolbarColor;
            }
        } else {
            iconColor = toolbarColor;
        }

        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80074_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Names of possible parent activities come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates audio_main, whose music_controls ViewStub is filled in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. Views and listeners are wired first, then saved state is restored, then
     * the playlist is either built or requested from the manager, and the ad, the rotation and the
     * theme come last. Service binding and receivers are left to onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80074_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking
            // one from the stub; onToolbarSwatchReady later looks it up as R.id.music_controls. If
            // inflation returns null, the stub is hidden.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and all send clicks to onClick. updateControls looks them
        // up again if they are still null.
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

        // The layout must contain the recycler, since its lookup result is used without a null
        // check. The fixed-size flag tells RecyclerView that adapter changes do not resize it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        boolean hadState = false;

        // Restores the track-info dialog contents and the UI flags saved by onSaveInstanceState. A
        // restored pendingItem sets hadState, which makes the playlist load below use a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SAVED_KEY);
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD_7HTML_SAVED_KEY);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_SAVED_KEY);
            if (pendingItem != null) {
                hadState = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_SAVED_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_SAVED_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_SAVED_KEY);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_SAVED_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAVED_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAVED_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_SAVED_KEY, 0);
            statusText =
                    savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last shown status text back into the title view right away, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_SAVED_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_SAVED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_SAVED_KEY);
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity does
        // not replay it. -1 means no track is to start automatically.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Nothing is started if the manager is already loading or expanding; its broadcast will
        // deliver the playlist later. Otherwise an expandable playlist is loaded from its file,
        // and a non-expandable one is built at once from the four resource arrays.
        if (!Radio80074_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio80074_track_types,         // codes for track types
                    R.array.Radio80074_track_files);        // filenames

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit passed to the manager is DAY (86,400,000 ms) normally, and 0 when
                // the track-info dialog was open or a lookup was pending before recreation.
                loadPlaylist(showingTrackInfo || hadState ? 0 : DAY);
            } else {
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                // This id is the same one expandPlaylist gives its builder.
                pe.id = "Radio80074/radio_playlist_35";
                pe = pe.fromResources(this,
                        R.array.Radio80074_track_files,
                        R.array.Radio80074_track_titles,
                        R.array.Radio80074_track_descriptions,
                        R.array.Radio80074_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference, while repeat always starts OFF here.
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio80074_track_types,         // codes for track types
                        R.array.Radio80074_track_files);        // filenames

                playlistExpandable = needRefreshAction;
            }

            // An expansion still running from before gets its spinner back; if the menu does not
            // exist yet, startRefreshAnimation defers it.
            if (Radio80074_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Applies theme-derived colors for now; onToolbarSwatchReady may apply real ones later.
        applyToolbarTheme(-1);
    }

    /**
     * If the menu item exists it is expanded at once and the deferred flag is cleared. If not, the
     * flag is set so that onCreateOptionsMenu calls back in here.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a later menu rebuild does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to load Radio80074_playlist.json no older than the given
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one leads to expandPlaylist.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.LOAD",
                null, this, Radio80074_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio80074_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageInMilliseconds);
        startService(intent);
    }

    /**
     * Looks up the time view only once. If the layout has no such view, the call does nothing.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * The last text put in the title view. It is saved in the instance state, and the receivers
     * compare it with the no_track string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * Records the text even when the view cannot be found, so that it can still be saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int lastRotation = -1;

    /**
     * A color of -1 leaves the control background alone. textColor goes straight to
     * applyToolbarTheme, where -1 again means use the theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar with its own icon, or removed when sharing is off.
     * The refresh item is kept and remembered only while needRefreshAction is set, so that
     * startRefreshAnimation can expand it; a deferred animation is started here. The superclass
     * finishes the menu through its three-argument overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items that return with handled false here (such as the two shuffle entries, and the repeat
     * entries when there is no playlist) are passed on to super.onOptionsItemSelected.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            String title = "";
            // Text from the service is preferred. Its no_track placeholder is skipped, and the
            // current item's URI is appended when it has one. Without a service track, the
            // playlist's current item is described instead, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = describeItem(playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
            startActivity(sendIntent);
            handled = true;
            break;
        // The stop command goes to the running service as an intent with its own stop action;
        // nothing happens if the service was never connected.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, so that refreshList can restore it when the
            // expanded playlist arrives.
            saveScrollAndState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio",
                    "Refresh",
                    "Radio80074");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;
        // The shuffle entries leave handled false, so the superclass also sees these ids.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Only shows a toast; no scrolling is done.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and then saves it under PLAYLIST_MODE. getShuffleMode reads that key back with
     * valueOf, so it must hold an enum constant name. commit writes synchronously. The toast is
     * shown only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its own setter rather than by writing to its playlist. The
     * mode is stored under REPEAT_MODE, but getRepeatMode in this class returns OFF without
     * reading that key, so lists that are loaded or expanded later start with repeat off.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Publishes a builder-made playlist with the fixed id, source, modes and owner class to the
     * manager's static slot. It then asks the manager to expand it from the four resource arrays
     * and save the result, because SAVE_AFTER_EXPANDING is true. The result comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80074_PlaylistManager.class);
        Playlist.PlaylistExpander pe =
                new Playlist.PlaylistExpander(this);
        pe.id = "Radio80074/radio_playlist_35";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        // The static slot is how the playlist reaches the manager, so it has to be filled before
        // the service is started.
        Radio80074_PlaylistManager.setLoadedPlaylist(pe.build());

        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio80074_track_files);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio80074_track_titles);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio80074_track_descriptions);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio80074_track_types);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio80074_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding is guarded twice. bindPending prevents a second AudioService bind before it
     * connects, and each receiver is registered only while its field is null; onStop nulls them so
     * the next onStart registers them again. updateNowPlaying refreshes the screen when the
     * service is already connected, since onServiceConnected will not run again.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            // The player type sent with the bind intent is the same value that this class later
            // writes into audioService.playerType.
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound becomes true only in the connection callback, so this bind is repeated
        // on every onStart until the first connection arrives.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until audioService is set and playing this playlist.
        updateNowPlaying();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed when the user comes back. The manager's stored
     * status chooses the step: EXPANDED expands again, SAVED reloads with the one-day age limit,
     * and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Radio80074_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state whenever the screen goes to the background, not
     * only when it is destroyed.
     */
    public void onPause() {
        super.onPause();

        saveScrollAndState();
        retainingInstance = false;
    }

    /**
     * The playlist is saved before the services are unbound. The save is skipped while the manager
     * is already saving or expanding, so that two writes of the same file do not overlap.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio80074_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption ends the cache pass early; its onPostExecute then does not
        // refresh the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        // Clearing titleView makes the next updateNowPlaying write the service's now-playing text
        // again, because it sets the title only while this field is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The lookup task is cancelled so that it does not outlive the screen, and the references are
     * dropped before super runs.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsAndApply. If the
     * permission was granted and both pending values are set, the flow moves on to the
     * storage-permission step. If not, the pending request is dropped. Other codes go only to
     * super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 apply the matching sound to pendingItemIndex when the first result is a grant.
     * An empty result array, which happens when the request is interrupted, or a denial does
     * nothing. The pending pair is cleared afterwards for every code, including those passed to
     * super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applySoundToItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. It writes to this activity's own
     * preferences file (getPreferences), not to the shared file used by getPrefs. Example: with
     * rows 3 to 9 fully visible, 3 is saved under listIndex.
     */
    private void saveScrollAndState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file that any component can share by using the same name; the shuffle and repeat
     * modes are kept there.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    private static final String SHARED_PREFS_KEY = "com.mivorio.dev396765.app375028.AudioActivity";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Falls back to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SCROLL_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private static final String SCROLL_INDEX_KEY = "listIndex";

    /**
     * When true and no explicit autoPlayTrack is set, the first track is started once both the
     * playlist and the service are ready.
     */
    private boolean autoPlayPending;

    /**
     * The adapter is created once and later only given the new playlist, so scroll and view state
     * survive a refresh. Autoplay runs only when both the playlist and the service exist;
     * otherwise onServiceConnected does it later. A track starts only if the service is stopped,
     * or paused on a different playlist. Example: launched with AutoPlayTrack 4 while the service
     * is paused on this same playlist, nothing plays and autoPlayTrack is reset to -1, so the
     * paused track is left as it is.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio80074));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        // With neither kind of autoplay pending, it returns before the flag reset,
                        // which has nothing to clear in this case.
                        return;
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Bundle keys for the values written in onSaveInstanceState and read back in onCreate; the two
     * sides must use the same key.
     */
    private static final String TRACK_INFO_SAVED_KEY =
            "ShowingTrackInfo";
    private static final String PENDING_ITEM_SAVED_KEY =
            "GettingTrackInfo";
    private static final String LAST_BAD_7HTML_SAVED_KEY =
            "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_SAVED_KEY =
            "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_SAVED_KEY =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_SAVED_KEY =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_SAVED_KEY =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_SAVED_KEY =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_SAVED_KEY =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_SAVED_KEY =
            "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_SAVED_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_SAVED_KEY =
            "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_SAVED_KEY =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY =
            "StatusText";

    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo, saved across
     * recreation, and pushed into the dialog's views by updateTrackInfoViews.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and used
     * in onPrepareDialog; clearTrackInfo and the progress dialog's cancel clear it.
     */
    AudioItem pendingItem;
    /**
     * The lookup currently running, kept so that cancelling the progress dialog or onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save, restored in the view
     * update, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * A stream URI equal to this value makes isNewHtml false, so the stream lookup is skipped and
     * empty info is shown. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog's
     * view is kept in trackInfoView so that updateTrackInfoViews can fill it. OK and cancel both
     * clear showingTrackInfo, so the dialog is not brought back after recreation.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

            dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
			        	public void onCancel(DialogInterface dlg) {
			        		if (trackInfoTask != null) {
			        			trackInfoTask.cancel(true);
			        			trackInfoTask = null;
			        			pendingItem = null;
			        			// Removing the dialog makes the next showDialog build a new one,
			        			// so its onPrepareDialog starts a new lookup.
			        			removeDialog(DIALOG_PROGRESS);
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
     * onPrepareDialog runs on every showDialog, so this is where each lookup starts. Live streams
     * with a new URI go to StreamInfoTask; a URI equal to lastBadHtml shows empty info at once.
     * Other items read asset metadata when isAsset is true, and otherwise fetch it from the URI. A
     * missing pendingItem posts an error runnable and logs the case.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            updateTrackInfoViews();
            break;

        case DIALOG_PROGRESS:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio80074_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio80074_MetadataCallback infoHandler = new Radio80074_MetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder leaves the URI as it is.
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio80074_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoHandler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio80074_TrackInfoError(this));
                }

                Analytics.logEvent("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is flagged as showing and its view exists. The title
        // falls back to track_has_no_title. Every other field shows its heading, divider and text
        // only when the text is non-empty, and hides all three otherwise.
        if (showingTrackInfo) {
            if (trackInfoView == null) {
                return;
            }

            TextView textView;
            View heading;
            View line;
            ScrollView scroller;

            textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        final ScrollView scr = scroller;
                        // The scroll is posted so that it runs after the new description has been
                        // laid out; scrolling earlier could be clamped by the old content height.
                        scr.post(new Runnable() {
                            public void run() {
                                scr.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not new, so it never starts a stream lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The lookup fields are cleared at once on the calling thread, and the UI work is posted to
     * the handler. Only the exact TrackInfo.empty() instance counts as empty, because the check
     * compares references. showingTrackInfo must be set before showDialog, since onPrepareDialog
     * fills the views through updateTrackInfoViews, which returns early while the flag is false.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream is added below the item title
                        // after a blank line.
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle =
                                    item.title + newline + newline + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status (any status other than 0 counts as
                        // online), current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent("Radio",
                            "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" :
                                "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        // A newly opened info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Ids for showDialog; they must differ from any id the superclass handles, because
     * onCreateDialog passes other ids to super.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
     */
    private static final long DAY = 1000L * 60L * 60L * 24L;

    private boolean blinkVisible;
    /**
     * Built without a looper argument, so it is tied to the thread that constructs the activity,
     * and the runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Once connected, the screen is brought up to date and a paused track on this playlist makes
     * the time blink. The playlists are then matched up. If the service holds a non-empty list
     * that is the same as ours, its instance is adopted so both sides share one current index and
     * state. If it holds none, or an empty one, ours is handed over. Any pending autoplay runs
     * last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder must be a ServiceBinder, or the cast throws.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            hasTimeText();
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }
                // isCachingEnabled always returns false here, so every setAutoStart call above
                // passes false.
                isCachingEnabled();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is reset; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared cache file and asked to load this
     * screen's own cache file. A sync pass then starts to reconcile the list's rows with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio80074_cache.dat");
            startCacheSync();
            isCachingEnabled();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheStatusListener = null;
            isCachingEnabled();
        }
    };

    /**
     * False whenever the service or the playlist is missing. Most receiver updates and all
     * progress updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Acts only while the service is playing from this playlist. The title is written only while
     * titleView is null, which is the case after onStop or playTrack cleared it; after that,
     * broadcasts drive the title. A position of -1 shows "0:00". While playing, any queued
     * progress callback is removed before a new one is posted 1000 ms ahead, so only one loop
     * runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying() &&
                            timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current playlist, which may be null, into the manager's static slot before starting
     * the save, because the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.SAVE",
                null, this, Radio80074_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80074_playlist.json");
        Radio80074_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only while playing and the service is on this playlist; in every other case,
     * play shows. Example: another screen's playlist is playing, so playing is true but
     * thisPlaylist is false, and play stays visible.
     */
    private void updateControls(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick switches the time view between visible and invisible. Every non-paused state stops
     * it and forces the view visible again, so the text is not left hidden.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                public void run() {
                    if (timeView != null) {
                        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Needs a non-null audioService; progressUpdater checks for it. It shows the current position,
     * or "0:00" for -1, and then reposts progressUpdater 1000 ms later while the service is
     * playing. That makes a one-second loop, which ends when playback stops or onStop removes the
     * callback. The seek bar branch is used only after the Stopped broadcast has looked up the
     * seek bar.
     */
    private void startProgressCycle() {
        if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            hasTimeText();
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                timeView.postDelayed(progressUpdater, 1000L);
            }
        }
    }

    /**
     * Returns without reposting when the service reference is gone, which also ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
            public void run() {
            if (audioService != null) {
                startProgressCycle();
            }
        }
    };

    /**
     * Prev and next send commands to the service only while it plays this playlist. Otherwise they
     * just move the local playlist cursor and redraw the list, without starting playback. Shuffle
     * toggles with a toast. Repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and starts
     * from OFF when there is no playlist.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    startPlayCycle();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80074");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Callers must ensure audioService is non-null. Playback starts at the playlist's current
     * index, or at 0 when there is no playlist.
     */
    private void startPlayCycle() {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        i.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

        startService(i);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80074");
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected can find the row
     * again. The group id picks the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also needs a phone-capable device. An invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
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

            if (allowRingtone && isCellular()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and NO_POSITION goes to super. Each group this switch knows
     * returns true, even when its conditions let it do nothing; unknown groups fall through to
     * super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the lookup.
                        pendingItem = trackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80074");
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist, so other rows cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Uses the bound cache service directly, or sends an intent to start it when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        } else {
                            cacheService.deleteCacheFile(trackItem.uri);
                        }
                    }
                }
                break;
            // Sets the row's saved progress back to 0. If the row is the track now playing,
            // playback is stopped first. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Starts a download with no autoplay. Live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent i = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                }
                break;
            // Downloads the track and plays it when done. The PLAY intent carries the index, the
            // playlist id, the manager's preferences name, the title, and a PendingIntent that
            // reloads the playlist file. It is wrapped in a PendingIntent that the cache service
            // fires on completion. RequestCodes.next gives each wrapper its own request code;
            // PendingIntents that differ only in extras are otherwise treated as the same one, and
            // with flags 0 the earlier extras would be kept.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            int downloadCode = RequestCodes.next();
                            Playlist downloadList = playlist;
                            String text = trackItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

                            if (downloadList != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", downloadList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio80074_PlaylistManager.getPreferencesName());
                            if (text != null && !text.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", text);
                            }

                            Intent loadIntent = Radio80074_PlaylistManager.createIntent(this, "Radio80074_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));

                            PendingIntent downloadCompleteIntent = PendingIntent.getService(Radio80074.this,
                                    downloadCode, playIntent, 0);

                            // If no PendingIntent is returned, the download is not requested and
                            // an error toast is shown.
                            if (downloadCompleteIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(trackItem.uri, false, true, downloadCompleteIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", trackItem.uri);
                                    i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio80074");
                            } else {
                                Toast.makeText(Radio80074.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // For each sound type, if settings can already be written the flow goes straight to
            // the storage-permission step; if not, the write-settings screen comes first.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            // Shares describeItem's text as plain text. A missing playlist or item shows an error
            // toast and nothing is sent.
            case 4:
                if (allowShare) {
                    String action = null;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            action = describeItem(trackItem);
                            if (action.length() == 0) {
                                action = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, action);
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
                break;
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        } else
            return super.onContextItemSelected(item);
    }

    /**
     * Without an adapter, or with no item at the index, only the playlist cursor moves and nothing
     * plays. Otherwise the service gets this playlist with autostart off and a play intent for the
     * index. titleView is cleared so that updateNowPlaying writes the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);

                startService(intent);

                titleView = null;

                // If not bound yet, it binds with the same play intent and marks the bind as
                // pending, so onStart does not bind again; the connection callback updates the
                // screen.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The dialog's scroll offset is read from the live scroll view only while the dialog is
     * showing; otherwise the stored value is left out. Every other key is always written, and
     * onCreate reads each one back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_SAVED_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7HTML_SAVED_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SAVED_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_SAVED_KEY,
                            trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_SAVED_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_SAVED_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_SAVED_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_SAVED_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_SAVED_KEY,
                trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_SAVED_KEY,
                trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_SAVED_KEY,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_SAVED_KEY,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_SAVED_KEY,
                playlistExpandable);
        outState.putString(STATUS_TEXT_KEY,
                statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being torn down for a configuration change. This call comes after
     * onPause, which had just cleared the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * LOADED: the loaded playlist replaces the current one with the saved shuffle mode and repeat
     * OFF. It is matched to the service, shown, saved back, and the screen is updated. NOT_LOADED
     * falls back to expanding from resources. EXPANDED does the same replacement without the save
     * or the screen update, and stops the spinner even if no playlist arrived. ERROR stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus saveStatus = null;
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the old list.
                // It is true when the service has no playlist or one that matches, and false when
                // there is no service.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Radio80074_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeText();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Radio80074_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not an exact PlaylistStatus
                    // constant name.
                    saveStatus =
                            PlaylistStatus.valueOf(status);
                    switch (saveStatus) {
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
     * Every broadcast is ignored while the service plays some other playlist. After a state
     * change, the list is redrawn and the cache pass restarts, so the row status icons follow
     * playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControls(false);

                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no_track
                    // placeholder.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);

                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Playing:
                    hasSeekBar();
                    hasTimeText();
                    // updateNowPlaying restarts the one-second progress loop for the new playback.
                    updateNowPlaying();
                    updateControls(true);

                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updateControls(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION is taken as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    hasTimeText();
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped clears the title instead, unless the title already shows
                // no_track. Example: stopped, with "Song A" showing, an update to "Song B" sets
                // the title to "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; it is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Treats the device as phone-capable unless telephony reports PHONE_TYPE_NONE; if there is no
     * TelephonyManager, the answer is also true.
     */
    private boolean isCellular() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * The saved preference wins. Without one, the playlist's mode is used, then the service's, and
     * SEQUENTIAL last. A saved string that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getPrefs().getString(SHUFFLE_MODE_KEY, null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist list) {
        // With no service playlist, the list is handed over as it is. Otherwise, if the service's
        // list matches neither the field playlist nor the given list, nothing changes. The
        // service's current item is then found in the new list: the service index is reused when
        // the item at that index is the current item, and otherwise the list is searched by item
        // and then by URI. Example: the service plays an item that is now at index 7, so index 7
        // becomes current. The playback state is copied last.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            playlistIndex = list.indexOf(serviceCurrent);
                            if (playlistIndex == -1) {
                                playlistIndex = list.indexOfUri(serviceCurrent.uri)
;
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // If the item is not found, the index stays -1 and the list's own current
                    // index is kept.
                    if (list.isValidIndex(playlistIndex)) {
                        list.setCurrentIndex(playlistIndex);
                    }
                }
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the service's path for the name on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * These fixed answers turn features on or off for this screen: no seek bar, time text and
     * now-playing text shown, caching off, and repeat always starting OFF.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeText() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * At most one pass runs at a time, because startCacheSync cancels the previous one before
     * starting a new one.
     */
    private CacheSyncTask cacheSyncTask;

    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    /**
     * Compares each row's cache record with the files on disk and with the service's current
     * playback, on a background thread. It reads host fields directly from that thread. It returns
     * a Boolean saying whether any record changed, and onPostExecute then redraws the list on the
     * UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80074 host;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] noObject) {
            Playlist list = host.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false.
            if (list != null && host.cacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean haveNetwork = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // Off this playlist, a placeholder item stands in for the current one, so
                    // sameItem is found by isSameAs against that placeholder.
                    AudioItem current = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = host.playlist.size();
                    // The loop checks for cancellation on each row, so a cancelled pass stops part
                    // way and its result is ignored.
                    for (int thisIndex = 0; thisIndex < playlistCount && !isCancelled(); thisIndex++) {
                        AudioItem item = host.playlist.getItem(thisIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(current);

                            if (host.cacheService.hasItem(url)) {
                                CacheItem itemCacheItem = host.cacheService.getCacheItem(url);
                                // A pinned item loses its pin unless storage is mounted and its
                                // cache file still exists on disk.
                                if (itemCacheItem.cached) {
                                    if (!(storageMounted && host.cacheFileExists(itemCacheItem.fileName))) {
                                        host.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (itemCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && host.cacheFileExists(itemCacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState =
                                        itemCacheItem.state;
                                // Queued rows start downloading when the network allows it. A row
                                // still marked PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED.
                                if (haveNetwork && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !sameItem)) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record copies the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; it is left alone in other
                            // states.
                            if (samePlaylist && sameItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinned flags are checked. Rows that are
                    // fine are skipped with continue, so changed is set only when a record was
                    // updated.
                    int count = host.playlist.size();
                    for (int thisIndex = 0; thisIndex < count && !isCancelled(); thisIndex++) {
                        AudioItem item = host.playlist.getItem(thisIndex);
                        if (item != null) {
                            String url = item.uri;

                            if (host.cacheService.hasItem(url)) {
                                CacheItem itemCacheItem = host.cacheService.getCacheItem(url);
                                if (itemCacheItem.cached) {
                                    if (storageMounted && host.cacheFileExists(itemCacheItem.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setItemFlag(url, false);
                                } else {
                                    if (itemCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && host.cacheFileExists(itemCacheItem.fileName)) {
                                        host.cacheService.setItemFlag(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return changed;
        }

        protected final void onPostExecute(Object object) {
            Boolean changed =
                    (Boolean)object;
            // A cancelled pass, or one with nothing changed, does not redraw the list.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
