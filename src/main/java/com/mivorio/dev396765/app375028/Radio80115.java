/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService. The playlist is built straight from resource arrays,
 * or, when Playlist.isExpandable says so, it is loaded, expanded and saved through
 * Radio80115_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver and progressUpdater keep the title, time text,
 * seek bar and buttons in line with the service, and CacheSyncTask keeps each item's cache state
 * in line with AudioCacheService and the files on disk. Context menu actions can set a track as a
 * system sound after the needed permission steps, share it, download it, or open a track info
 * dialog that background tasks fill. Services and receivers are bound and registered in onStart
 * and released in onStop, so most state is rebuilt on each start.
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
import android.content.res.Resources;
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
 * Serves as the click listener for the control buttons and as both item listeners of
 * PlaylistAdapter; refreshList passes this activity to the adapter's constructor for those roles,
 * so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Radio80115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes double as permission request codes and as the sound-kind selector in
     * requestSetRingtone and onRequestPermissionsResult. REQUEST_WRITE_SETTINGS must differ from
     * all three, because it comes back through onActivityResult instead of the permission
     * callback.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. After removeDialog
     * the next showDialog builds the dialog again, so its cancel listener and lookup start fresh.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for the row context menu. onContextItemSelected switches on the group id while the
     * item id carries the playlist position, so each value here must stay unique among the groups.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_WITH_GENERIC_PLAYER = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_AND_AUTOCACHE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; they let an open or loading
     * track info dialog, and its text, survive activity recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /***********************************************************************************************
     * Attributes
     **********************************************************************************************/

    private static boolean enabledByDefault = true;

    /**
     * Shared with refreshList, playTrack and the receivers, which redraw rows through its adapter
     * after playback or cache changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. onServiceConnected can swap it for the service's own instance when
     * isSameAs holds, and the playlist receivers replace it with the manager's result, so code
     * must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * The REQUEST_* code and playlist position of a system-sound request that waits on a dialog, a
     * permission prompt or the settings screen; -1 in both means nothing is pending. Every path
     * that ends the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast kept for showToast, so a new mode message reuses the same toast object instead of
     * making another.
     */
    private Toast toast = null;
    int appNameId = -1;
    /**
     * Both colours are set by applyToolbarColor before controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the controls bar, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Each receiver is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, which keeps any receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set by onServiceConnected and nulled only in onDestroy, so it keeps its value across onStop;
     * many methods check it for null before sending playback intents.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only once the connection arrives; bindRequested stops onStart from
     * binding again while a bind is still in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Available only between onServiceConnected and onServiceDisconnected of cacheConnection;
     * context actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting a new one.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheUpdateListener;
    /**
     * Flipped on each blink tick, so the time text alternates between shown and hidden while
     * playback is paused.
     */
    private boolean timeTextVisible = false;
    /**
     * Chooses between the playlist manager path and the direct resource build; saved in the bundle
     * so a recreated activity keeps the same choice while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu keeps the refresh entry; showRefreshAction then records
     * startProgressPending so the menu can start the indicator once it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the thread that builds the activity, so runnables posted from track info
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String scr = getString(R.string.Radio80115_activity_title);
        return scr;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Starts as null and is always replaced by the string array from resources.
        String[] classNamesArray = null;

        Resources res = getResources();
        classNamesArray = res.getStringArray(R.array.activity_000_classes);

        return classNamesArray;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Each tick shows or hides the time text and flips timeTextVisible; startBlinking and
     * stopBlinking start and stop the ticks.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Builds "radio_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Besides stopping the ticks, forces the time text visible, since the last tick may have left
     * it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The seek bar is looked up again because onStop nulls the cached reference; the time text is
     * reset even when no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The type argument is the playlist position chosen in the context menu, while what is the
     * REQUEST_* code. With storage permission held, the sound is set at once; without it, the code
     * either explains first with a dialog or asks directly. Example: what 3 with permission held
     * calls setAsSystemSound(position, TYPE_ALARM) and clears the pending pair.
     */
    private void requestSetRingtone(int what, int type) {
        // Stored first, because the dialog listeners and onRequestPermissionsResult run later and
        // read the request back from these fields.
        pendingRequestCode = what;
        pendingRequestType = type;

        int permissionNeeded = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionNeeded != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored REQUEST_* code, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio80115.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // The negative button shares this listener, so any button other than
                            // positive drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Back press or an outside touch cancels the dialog without a button, so the
                // pending request is dropped here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: the request goes straight to the system prompt, again with
                // the REQUEST_* code as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }
        } else {
            // Permission already granted: a code outside the three kinds sets nothing, but the
            // pending pair is still cleared below.
            switch (what) {
                case REQUEST_RINGTONE:
                    setAsSystemSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsSystemSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsSystemSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only or removed card counts as not mounted, so setting
     * sounds and using cached files are refused then.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted;

        String state = Environment.getExternalStorageState();

        isMounted = Environment.MEDIA_MOUNTED.equals(state);

        return isMounted;
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE means the device has
     * no phone radio, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhone;
    }

    /**
     * Below API 23 the permission is granted at install time, so true; from API 23 the user must
     * grant it on the system settings screen, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and onActivityResult checks again and resumes
     * through requestSetRingtone.
     */
    private void requestWriteSettings(int requestNumber, int type) {
        pendingRequestCode = requestNumber;
        pendingRequestType = type;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open this app's own entry
                        // instead of the full app list.
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app375028");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist is handed over through the manager's static slot before startService, so it is
     * in place when the service handles SAVE and writes it to the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.SAVE", null, this, Radio80115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80115_playlist.json");
        Radio80115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; callers pass 86400000 ms, that is
     * 24 hours, or 0 when onCreate restored an open or loading info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.LOAD", null, this, Radio80115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80115_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the playlist shell with id, modes and owner, places it in the manager's slot, and
     * passes the four resource array ids the service fills it from. SAVE_AFTER_EXPANDING asks the
     * manager to write the file itself, which is why the EXPANDED branch of
     * PlaylistManagerReceiver does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio80115_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate.
        expander.id = "Radio80115/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio80115_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80115_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80115_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80115_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80115_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80115_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so callers must map their REQUEST_* codes first.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * id is the playlist position and requestId the RingtoneManager type. Checks run in order:
     * storage mounted, playlist present, valid position, not a live stream, and for ringtones a
     * phone radio; each failure shows a long toast and stops. On success SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setAsSystemSound(int id, int requestId) {
        AudioItem audioItem;
        String text;
        Intent intent;

        if (!isExternalStorageMounted()) {
            String soundTypeName = getSoundTypeName(requestId);
            text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            audioItem = null;
            // The index is checked before getItem, so a stale position from the menu ends as a
            // could-not-get-item toast.
            if (playlist.isValidIndex(id))
                audioItem = playlist.getItem(id);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String soundTypeName = getSoundTypeName(requestId);
                    text = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }

                if ((requestId == RingtoneManager.TYPE_RINGTONE) && !hasTelephony()) {
                    text = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }

                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", requestId);

                startService(intent);
            } else {
                text = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A color of -1 means take the text colour of the toolbar theme; if that theme attribute does
     * not resolve, primaryColor keeps its earlier value. secondaryColor is derived from
     * primaryColor through the theme, or equals it without one. Only primaryColor tints the
     * controls.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context defaultColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(defaultColor);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context defaultPrimaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(defaultPrimaryColor, primaryColor);
        }

        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the colour.
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing; the toast is made once and only its text changes later.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode goes to the local playlist, to the service's playlist (which may be another
     * instance) and to the PLAYLIST_MODE preference, which getPlaybackMode reads first. Passing
     * null text applies the mode silently, as the options menu does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        Playlist systemPlaylist = null;

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (audioService != null)
            systemPlaylist = audioService.getPlaylist();
        if (systemPlaylist != null)
            systemPlaylist.shuffleMode = shuffleMode;

        // commit writes synchronously, so a following getPlaybackMode sees the new mode.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores it under REPEAT_MODE. Loading
     * or expanding the playlist sets the playlist's repeat mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Text shown in the track info dialog: setTrackInfo fills it, updateTrackInfoViews shows it,
     * and the bundle keeps it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, taken in onSaveInstanceState and applied
     * again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until OK or cancel closes the dialog; updateTrackInfoViews fills
     * nothing while it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched; non-null while the loading dialog is up, saved under
     * GETTING_TRACK_INFO, and read by onPrepareDialog to pick the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * volatile, so a value written on another thread is seen by isNotLastBadHtml on the UI thread;
     * restored from the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The lookup in progress; cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // A newly opened info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is marked showing and its view has been inflated by
        // onCreateDialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                String text;
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the no-title string; unlike the other
                    // sections, the title row is never hidden.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stats and description each have a heading, a divider line
                // and a text; all three are shown only when the string is non-empty and set GONE
                // otherwise, so empty sections leave no gap.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted to the scroll view so it runs after the new
                        // description text has been laid out; only the description branch restores
                        // the saved offset.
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
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * False for null and for the URI last stored in lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri gives true.
     */
    private boolean isNotLastBadHtml(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * With a non-empty TrackInfo (compared by identity with TrackInfo.empty()), the title becomes
     * the item title, two line separators and the song title, e.g. "Station", blank line, "Song".
     * The stats text then has five lines: status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are always cleared, and the description always comes from
     * the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;

        if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
            String lineBreak = System.getProperty("line.separator");
            // An empty song title leaves just the item title, without trailing line breaks.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            // Any non-zero status counts as online.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += (lineBreak + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            shoutcast += (lineBreak + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            shoutcast += (lineBreak + getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            shoutcast += (lineBreak + getString(R.string.metadata_bitrate, trackInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the lookup at once, then posts the dialog work to the handler. Inside, the loading
     * dialog is removed, the fields are filled, the scroll is reset, and showingTrackInfo is set
     * before showDialog; that order matters because onPrepareDialog calls updateTrackInfoViews,
     * which fills nothing while the flag is false.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the item's URI differs from lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /***********************************************************************************************
     * Activity Overrides
     **********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80115_activity_title);

        // The controls layout is inflated into the stub before any of the button lookups below,
        // which would find nothing otherwise; NO_ID keeps the inflated root's own id from the
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the share actions use it to name the app when no track text exists.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;

        // showingInfo becomes true when the info dialog was open or a lookup was pending; it picks
        // a max age of 0 for loadPlaylist below. The saved status text is applied again so the
        // title matches the state before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras count only on a fresh start. AutoPlayTrack is a playlist index used once by
        // onServiceConnected or refreshList; -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded through the manager and the
        // refresh entry is kept; a fixed playlist is built at once from the four resource arrays
        // and shown. While the manager is busy, no new request starts and the playlist comes from
        // its later broadcast.
        if (!Radio80115_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80115_track_types, R.array.Radio80115_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: on a fresh start with no dialog state this passes 86400000 ms; after
                // recreation with the info dialog open it passes 0.
                loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio80115/radio_playlist_41";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio80115_track_files, R.array.Radio80115_track_titles, R.array.Radio80115_track_descriptions, R.array.Radio80115_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the value restored
            // from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80115_track_types, R.array.Radio80115_track_files);
                needRefresh = playlistExpandable;
            }

            // While expanding, the refresh indicator is shown again, or queued until the menu
            // exists.
            if (Radio80115_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The rotation is read once, when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked again
        // instead. When granted, the pending request resumes through requestSetRingtone, which may
        // still ask for storage permission; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the REQUEST_* code back to a RingtoneManager type, while pendingRequestType holds the
     * playlist position. Example: code 2 granted gives TYPE_NOTIFICATION and
     * setAsSystemSound(position, TYPE_NOTIFICATION). A denial, or the empty result array of an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int streamType;

        switch (requestCode) {
            case REQUEST_ALARM_SOUND:
            case REQUEST_RINGTONE:
            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    streamType = -1;
                    switch (requestCode) {
                        case REQUEST_RINGTONE:
                            streamType = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case REQUEST_ALARM_SOUND:
                            streamType = RingtoneManager.TYPE_ALARM;
                            break;

                        case REQUEST_NOTIFICATION_SOUND:
                            streamType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                    }
                    setAsSystemSound(pendingRequestType, streamType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including those handed to super, so a stale request can
        // never be resumed later.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for updateTrackInfoViews and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag so updateTrackInfoViews and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the lookup, clears the pending item and
                // removes the dialog, so the next lookup builds a fresh one; with no task running,
                // the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs each time a managed dialog is shown. For the loading dialog it starts the lookup that
     * fits the item: a stream info task for live streams, an asset task for bundled files, and a
     * remote task for other URIs; each result is delivered to a listener built with this activity
     * and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the network lookup and
                        // shows the dialog with empty stream info.
                        if (isNotLastBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new Radio80115_StreamInfoListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        Radio80115_MetadataCallback listener = new Radio80115_MetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String name = audioItem.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens the bare URI.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                    name = folder + "/" + name;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio80115_TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // A null pending item means nothing can be looked up; an error runnable is
                    // posted and the case is logged.
                    if (handler != null) {
                        handler.post(new Radio80115_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The share entry is shown when room allows. The refresh entry exists only when needRefresh is
     * set, and a refresh started before the menu was built gets its indicator here through
     * startProgressPending. The base overload is given the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared;

        prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    /**
     * available true means the item was handled here; false passes it on to super. The shuffle
     * entries set the mode silently and then pass the item on as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean available;
        int itemId = item.getItemId();

        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;

        available = true;
        switch (itemId) {
            case R.id.share:
                String trackTitle = "";
                AudioItem audioItem;

                // With a loaded track, the share text is the service's now-playing text wrapped in
                // listening_to, plus the item URL when it has one; the no-track placeholder counts
                // as empty. Without a service track it falls back to the playlist's selected item.
                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle == null) || (trackTitle.length() == 0) || (trackTitle.equals(getString(R.string.no_track))))
                        trackTitle = "";
                    else
                        trackTitle = getString(R.string.listening_to, trackTitle);

                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    audioItem = playlist.getCurrentItem();
                    trackTitle = buildTrackDescription(audioItem);
                }

                // Still empty here only on the service path or with no selection, so the text
                // names the app instead.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);

                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshList can
                // scroll back to it.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80115");
                Analytics.logEvent("Radio", "Refresh", null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                available = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                available = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only while a playlist exists; otherwise they are passed on
                // to super.
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else
                    available = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else
                    available = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else
                    available = false;
                break;

            case R.id.stop:
                Intent intent;
                if (audioService != null) {
                    // Stop goes through an intent with the service's own stop action and class.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                available = false;
                break;
        }

        return (available || super.onOptionsItemSelected(item));
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * with no playlist) with player type 3. Previous and next go to the service only while this
     * playlist is the one playing; otherwise they just move the local selection and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80115");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle reads the mode through getPlaybackMode, so the stored
                // preference wins over the playlist's own field.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step; with no playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onPause() {
        super.onPause();

        // Saving here means the scroll position and playback fields are stored each time the
        // screen leaves the foreground.
        saveScrollPosition();

        // Set true again only by onRetainCustomNonConfigurationInstance.
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background with an expandable playlist: an EXPANDED status runs the
        // expansion again and a SAVED one reloads the file with a one-day max age; other statuses
        // start nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80115_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainedForConfigChange;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour is supplied; the foreground colour is always passed on,
        // where -1 again means the theme colour.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Stored only when non-null, so onCreate's getParcelable yields null when no lookup was
        // pending.
        if (pendingTrackInfoItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is open;
        // otherwise the field keeps its earlier value and is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outBundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with the START action and player type 3, binds the cache service,
     * registers the three local receivers, and then refreshes the controls. audioService keeps its
     * value across onStop, so updateNowPlaying can refresh from it before the new binding
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // bindRequested stops a second bind while the first is in flight; playTrack sets it
            // too when it binds.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receiver registration is guarded by null, so a second onStart without onStop does not
        // register twice.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * autoPlayTrack holds a playlist index to start once, or -1; autoPlayPending asks for track 0
     * when no index is given.
     */
    private int displayRotation = -1;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio80115_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // cancel(true) ends the sync early, and the cleared field lets the next startCacheSync
        // start a fresh task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself is not
        // cleared here.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Dropping the view references makes setTrackTitle, resetProgress and updateNowPlaying
        // look them up again; while the seek bar is null, progressUpdater takes its text-only
        // path.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so no indicator is queued for a menu built after the
        // restart.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still running so its result is not delivered after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Cleared before super, so later checks in this class see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load fills the same banner layout used in onCreate.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***********************************************************************************************
     * Broadcast Receiver
     **********************************************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless this activity's playlist is the one the service is
         * playing. The state extra must be a PlaybackState name, because Enum.valueOf throws for
         * any other value.
         */
        @Override
        public void onReceive(Context context, Intent sourceIntent) {
            String action;

            action = sourceIntent.getAction();

            if (!Radio80115.this.isPlaylistPlaying())
                return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = sourceIntent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                sourceIntent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and the service's title, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and buttons and clears the title, unless it already
                    // shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing calls updateNowPlaying, which restarts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache states are synced
                // again, since a row's cache state can depend on playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position is formatted for the time text; without a seek bar only the
                // text is updated.
                if (seekBar != null) {
                    int position = sourceIntent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setTimeText(positionString);
                } else {
                    int position = sourceIntent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    String positionString = TimeFormatter.format(position);
                    setTimeText(positionString);
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = sourceIntent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track text; a non-empty one is blanked while the
                // service is stopped and the current text is not the no-track text.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String message = sourceIntent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent sourceIntent) {
        }
    }

    /***********************************************************************************************
     * Service handling
     **********************************************************************************************/

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef. If the service holds a non-empty
        // playlist that isSameAs ours, that instance is adopted so both sides share selection and
        // state; if it holds none or an empty one, ours is handed over. Autoplay then runs: an
        // explicit index first, else track 0 when pending.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means later selection changes here
                            // act on the same object the service plays.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // Each autoplay request is used once and then cleared, so reconnecting does
                    // not start playback again.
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
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // "audio_cache.dat" is made the current cache, then this screen's own cache file is
            // requested and a sync runs so the rows show cached state.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio80115_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is dropped together with the connection.
            cacheBound = false;
            cacheUpdateListener = null;
        }
    };

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called on cache connect and on every playback state change; the previous task is cancelled,
     * then a new one gets this activity and runs.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads; set by startCacheSync before
         * execute.
         */
        Radio80115 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object args[]) {
            // Runs off the UI thread and reads activity fields directly; the loops stop early once
            // isCancelled is true.
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean hasCacheAccess = isExternalStorageMounted();
                boolean isConnected = NetworkState.isDownloadAllowed();

                // With a playback service, the task also tracks which item is playing:
                // AudioItem.empty() stands in as the current item when another playlist plays, so
                // no row matches.
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changes = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemAtPosition = activity.playlist.getItem(i);
                        if (itemAtPosition != null) {
                            String fromUri = itemAtPosition.uri;
                            boolean sameItem = itemAtPosition.isSameAs(audioItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached flag without an existing file, or without mounted
                                // storage, is cleared. Example: storage unmounted gives
                                // hasCacheAccess false, so setItemFlag(uri, false) and changes
                                // becomes true.
                                if (cacheItem.cached) {
                                    if (!(hasCacheAccess && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasCacheAccess && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads start only when NetworkState allows downloads
                                // and the item is downloadable and not a live stream.
                                if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (itemAtPosition.isDownloadable() && !itemAtPosition.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(itemAtPosition.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !sameItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left as it is.
                            if (playlistPlaying && sameItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, state);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and file checks run; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    changes = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemAtPosition = activity.playlist.getItem(i);
                        if (itemAtPosition != null) {
                            String url = itemAtPosition.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (hasCacheAccess && activity.isCacheFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (hasCacheAccess && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changes;
        }

        @Override
        protected final void onPostExecute(Object args) {
            // The result is the Boolean from doInBackground; rows are redrawn only when something
            // changed and the task was not cancelled.
            boolean changes = ((Boolean) args).booleanValue();
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which setAsSystemSound
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent sourceIntent) {
            String action;

            action = sourceIntent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The stored PLAYLIST_MODE preference wins; without one the playlist's mode, then the
     * service's, then SEQUENTIAL is used. A stored name that is not a ShuffleMode makes
     * Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * A named preference file. Activity.getPreferences(int), used for the scroll position, opens a
     * different file tied to this activity class.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            // Defaults to the top of the list when no position was saved.
            int listIndex = prefs.getInt(key, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // First fully visible row; -1, when no row is fully visible, is stored as 0. The
            // playlist's playback state name and current index are stored beside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, listIndex);

                    if (playlist != null) {
                        key = "playerState";
                        editor.putString(key, playlist.playbackState.name());

                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private String statusText;
    private boolean startProgressPending;
    private boolean needRefresh;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80115");
    }

    /**
     * Each entry uses the action as group id and the playlist position as item id, which
     * onContextItemSelected reads back. Track info is offered only when the item exists, and the
     * ringtone entry only on devices with a phone radio; invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        String title;

        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        title = getString(R.string.audio_context_menu_ringtone);
                        menu.add(CONTEXT_MENU_RINGTONE, position, 0, title);
                    }
                }
                if (notificationSoundEnabled) {
                    title = getString(R.string.audio_context_menu_notification_sound);
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, title);
                }
                if (alarmSoundEnabled) {
                    title = getString(R.string.audio_context_menu_alarm_sound);
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, title);
                }
                if (shareEnabled) {
                    title = getString(R.string.audio_context_menu_share);
                    menu.add(CONTEXT_MENU_SHARE, position, 0, title);
                }
            }
        }
    }

    /**
     * The text is kept in statusText even when no view exists yet, so it is saved in the bundle
     * and the receivers can compare against it.
     */
    private void setTrackTitle(String statusString) {
        statusText = statusString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(statusString);
    }

    /**
     * The view is looked up lazily, since onCreate does not cache it.
     */
    private void setTimeText(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * True only with a connected service, a loaded playlist and the service's playlist being the
     * same as ours.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use with the row layout, otherwise gives the existing adapter
     * the new playlist, then scrolls back. An explicit autoplay index plays when the service is
     * stopped, or paused on another playlist, and is used up either way. Example: index 2 with a
     * stopped service calls playTrack(2) and sets the index to -1. Without a service nothing
     * autoplays here.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            int layoutRes = R.layout.audio_list_row_radio80115;
            adapter = new PlaylistAdapter(this, this, this, playlist, layoutRes);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        boolean playlistPlaying = false;

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With no index and no pending request, the method returns before clearing
                    // anything.
                    if (!autoPlayPending)
                        return;
                    playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playlistPlaying)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The current index is set first; the item comes from the adapter, so without one nothing
     * plays. The playlist is handed to the service and the play action is sent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                startService(intent);

                // updateNowPlaying reloads the title from the service only while trackTitleView is
                // null, so clearing it here makes the new track's title appear.
                trackTitleView = null;

                // Not yet bound: the play intent itself is used to bind, and the connection
                // callback refreshes the screen.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The pause button shows only when asked for and this playlist is the one playing; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean toPause) {
        boolean playlistPlaying = toPause && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playlistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playlistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when this playlist is the one the service plays. A position of -1 shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                String title;

                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        title = TimeFormatter.format(progress);
                        setTimeText(title);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The pending tick is removed before a new one is posted one second later,
                        // so only one progress loop runs.
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick reads the position, updates the seek bar and time text, and posts itself again
     * after 1000 ms while the service is playing; the loop ends as soon as it is not. ProgressBar
     * clamps a position of -1 to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int progress;
                String title;

                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        title = TimeFormatter.format(progress);
                        setTimeText(title);
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        title = TimeFormatter.format(progress);
                        setTimeText(title);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view when the menu exists, and in every case clears the
     * queued request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Without a menu item yet, the request is queued in startProgressPending, which
     * onCreateOptionsMenu acts on.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    // Hands the given playlist to the audio service, keeping the selection of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the old one and is not the same as
                // the new one, it is left alone and the new list is not handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's selection is kept when it points at the item playing;
                    // otherwise the playing item is looked up in the new list first by indexOf,
                    // then by URI. An index not found stays -1 and is not applied.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedIndex = newPlaylist.indexOf(audioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                // The new list takes the service's playback state before being handed over; with
                // no service playlist, it is handed over directly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent sourceIntent) {
            String action;

            action = sourceIntent.getAction();

            // playlistPlaying is computed before the playlist is replaced: true when the service
            // has no playlist or the same one as before. The loaded list gets repeat OFF and the
            // stored shuffle mode, is synced and shown, and is saved again.
            if ("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio80115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // When the service was idle or on this playlist, the new list is handed to it
                    // directly as well; with no service the flag stays false.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the list is built anew through expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED but without saving, since expandPlaylist asked the
                // manager to save after expanding; the refresh indicator is then hidden.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio80115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING ends the
                // refresh indicator.
                String errorCode = sourceIntent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * An item id of -1 is not one of the row entries, so it goes to super. Otherwise the group id
     * picks the action and the item id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent shareIntent = null;
        String text;

        switch (groupId) {
            case CONTEXT_MENU_STOP_DOWNLOAD:
                if (this.playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        // Stop and pause act only on the current item of the playlist the service
                        // is playing; for other rows they do nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_REWIND:
                if (audioService != null) {
                    boolean updateUi = false;
                    if (playlist != null) {
                        // Rewinding the playing item stops playback and resets its saved progress
                        // to 0; for any other row only the saved progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a system sound needs write-settings first on API 23 and above, then
                    // storage permission through requestSetRingtone.
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_RINGTONE, itemId);
                    } else
                        requestWriteSettings(REQUEST_RINGTONE, itemId);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, itemId);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_ALARM_SOUND, itemId);
                    } else
                        requestWriteSettings(REQUEST_ALARM_SOUND, itemId);
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_AND_AUTOCACHE:
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80115");
                break;

            case CONTEXT_MENU_PLAY_WITH_GENERIC_PLAYER:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify. The play intent carries the
                    // index, player type 3, playlist id, manager prefix, title and a pending
                    // intent that reloads the playlist file, so the service can start it once the
                    // download finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode;
                        Playlist playlist;
                        Intent intent;
                        Intent loadIntent;
                        Intent playIntent;
                        PendingIntent autoplayIntent;

                        // Each PendingIntent gets its own request code, so the load and play
                        // pending intents are not merged with earlier ones that have equal
                        // intents.
                        requestCode = RequestCodes.next();
                        playlist = this.playlist;
                        String track = audioItem.title;
                        playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", playlist.id);
                        }
                        String managerPrefix = Radio80115_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if ((track != null) && !track.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", track);
                        }
                        loadIntent = Radio80115_PlaylistManager.createLoadIntent(this, "Radio80115_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                            else {
                                intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80115");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without autoplay; unbound, it goes through a DOWNLOAD
                        // intent to AudioCacheService.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildTrackDescription wraps its text in listening_to; the app name
                            // is used only when that text is empty.
                            text = buildTrackDescription(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Unbound, the deletion goes through a DELETE intent with the item's
                            // URI.
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * With a title, appends artist, album and year in brackets, separated by commas, then the URL
     * when the item has one. Example: title "Song", artist "A", year "1999" and URI "u" give "Song
     * (A, 1999) u". With no title the URI alone is used; a null item gives an empty title. The
     * result is always wrapped in listening_to.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String fullTitle = audioItem.title;
            if ((fullTitle == null) || (fullTitle.length() == 0)) {
                String fileName = audioItem.uri;
                if ((fileName != null) && (fileName.length() > 0))
                    title = audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                title = fullTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += (", " + album);
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, title);

        return text;
    }
}
