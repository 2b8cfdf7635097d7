/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls, backed by
 * AudioService for playback and AudioCacheService for downloaded copies. The playlist is either
 * built at once from resource arrays or obtained through Radio80062_PlaylistManager. That service
 * loads, expands and saves it and reports back by local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop undoes this, saves an
 * expandable playlist and cancels the cache sync. Playback-state broadcasts update the controls
 * and start PlaylistCacheTask, which reconciles each row's cache state off the main thread.
 * Context-menu groups route to track info, ringtone setting (write-settings, then storage
 * permission), share, download and playback actions.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both row callbacks of PlaylistAdapter,
 * so row taps arrive in onItemClick and long-press menus are built in onCreateItemContextMenu.
 */
public class Radio80062 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value is what lets
     * onStart register a fresh receiver on the next start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Changed only by onToolbarSwatchReady, and only when the swatch's main color is not
     * Color.WHITE; it then becomes the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Brings the cache states of the playlist items in line with the cache files and the player.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist,
         * cacheService and audioService fields directly from the worker thread, so it sees
         * whatever the activity holds at that moment.
         */
        Radio80062 activity;

        /**
         * Returns Boolean.TRUE when at least one row's flag or status was changed, which is the
         * only case in which onPostExecute refreshes the list; returns FALSE at once when there is
         * no playlist or no bound cache service.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean result = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(result);
            }

            // Read once per run, so every row in this pass is judged against the same mounted
            // state.
            boolean storageMounted = isExternalStorageMounted();
            // Gates only the resuming of QUEUED downloads below; the flag and file checks run
            // regardless of network state.
            boolean isOnWifi = NetworkState.isDownloadAllowed();
            // With the audio service bound, the pass also reconciles PLAYING, STREAMING and PAUSED
            // states; without it, only the cached flag and the cache file are checked.
            if (activity.audioService != null) {
                // playing is true only when the service holds this same playlist; otherwise
                // playingItem is AudioItem.empty(), so no row is treated as the current one.
                boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    // Checked before each row, so the cancel(true) from startCacheSync or onStop
                    // stops a stale pass between rows instead of letting it finish.
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String from = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        // Rows with no cache entry skip this block but can still receive a
                        // playback status below if they are the service's current item.
                        if (activity.cacheService.hasItem(from)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                            if (cacheItem.cached) {
                                // A downloaded flag is dropped while storage is not mounted or
                                // when the cache file is gone.
                                if (!storageMounted || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(from, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(from, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only while downloads are allowed and only
                            // for downloadable, non-live items.
                            if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !isPlayingItem) {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current row mirrors the service: STREAMING while streaming, PLAYING
                        // while playing from another source, PAUSED when paused. A stopped service
                        // leaves whatever status the block above set.
                        if (playing && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service there is no current item, so no status is reset here;
                // only flags and file presence are reconciled.
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String from = item.uri;
                        if (activity.cacheService.hasItem(from)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                            if (cacheItem.cached) {
                                if (!storageMounted || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(from, false);
                                }
                                else {
                                    // A file that is present while storage is mounted needs no
                                    // change, so result stays unchanged for this row.
                                    continue;
                                }
                                // Reached only after a flag was cleared, because the
                                // mounted-and-present case continues to the next row first.
                                result = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(from, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        /**
         * Empty on purpose as far as the list goes: a cancelled pass never calls
         * notifyDataSetChanged, so the list keeps its last drawn state.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the cast is valid because doInBackground returns a Boolean on
         * every path.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean updated = (Boolean) result;
            // Skipped when cancelled or when nothing changed, so unchanged passes cause no redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Filled by playerConnection.onServiceConnected and nulled in onDestroy; binding is
     * asynchronous, so every caller checks for null before using it.
     */
    private AudioService audioService;
    /**
     * Same lifecycle as ringtoneReceiver: registered in onStart, unregistered and nulled in
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register through it, so they only get broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last text passed to setTrackTitle. It is saved and restored across recreation, and
     * compared with R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    private TrackInfoLoader cacheLoader;
    /**
     * At most one pass is tracked; startCacheSync cancels the old one before replacing it, and
     * onStop cancels and nulls it.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Set in cacheConnection.onServiceConnected; when null, download and delete requests are sent
     * to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True after the cache connection connects; onStart binds only while false and onStop unbinds
     * only while true.
     */
    private boolean cacheBound;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; share texts use it for the
     * app-name fallback.
     */
    int appIndex = -1;
    /**
     * The pending ringtone request: type 1 ringtone, 2 notification, 3 alarm, as chosen in the
     * context menu, with -1 meaning none. It is kept across the settings screen and the permission
     * dialog, and cleared when either is refused.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row of the pending ringtone request, or -1; it is paired with pendingRingtoneType
     * and always cleared with it.
     */
    private int pendingItemPosition = -1;
    /**
     * Replaced in each onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Generate a String from the current now playing info.
     */
    private String buildNowPlayingText(final AudioItem itemPlaying)
    {
        // Stays empty for a null item, in which case the listening_to resource is formatted with
        // an empty string.
        String nowPlaying = "";
        if (itemPlaying != null) {
            String title = itemPlaying.title;
            if (title != null && title.length() > 0) {
                String artist = itemPlaying.artist;
                String album = itemPlaying.album;
                String year = itemPlaying.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extra fields go in one parenthesis in the order artist, album, year,
                // comma-separated. Example: title "Song", artist "A", no album, year "2001" gives
                // "Song (A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (itemPlaying.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += itemPlaying.uri;
                }
                nowPlaying = title;
            }
            else {
                String dataSource = itemPlaying.uri;
                if (dataSource != null && dataSource.length() > 0) {
                    nowPlaying = itemPlaying.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1) when a row is
     * tapped while it is being removed.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80062");
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position;
     * onContextItemSelected reads both back. Menu.FIRST is 1, so the groups are 6 track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share, matching the cases there.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, per hasTelephony;
            // notification and alarm sounds need no telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST + 0, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio80062_activity_title);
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

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    static final int MUSIC_SETTINGS_WRITE_RINGTONE = 50;

    /**
     * On return from the write-settings screen, a granted permission continues a pending request
     * into the storage-permission step; a refusal drops the request. Every result is also passed
     * on to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode) {
            case MUSIC_SETTINGS_WRITE_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Dispatches the control-bar buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent, so TRACK_INDEX
                    // refers to this playlist; the index is the playlist's current one, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio80062.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80062");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio80062.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio80062.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves, and the list is redrawn to show the new
                // current row.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio80062.this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio80062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the playlist cursor moves with reason MANUAL.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio80062.this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio80062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, which prefers
                // the stored preference; any non-sequential order switches to sequential.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the next press selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group id
     * selects the action; -1 means the item came from elsewhere and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the row as pendingItem and shows progress dialog 3; onPrepareDialog then
                // starts the fetch for that item.
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // With settings write access the request goes straight to the storage-permission
                // step; otherwise the user is first asked to open the write-settings screen. Types
                // 2 and 3 below follow the same pattern.
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // shareIntent stays null when there is no playlist or no item at the
                        // position; a toast explains why, and no chooser is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemSelected = playlist.getItem(position);
                            if (itemSelected != null) {
                                String playingText = buildNowPlayingText(itemSelected);
                                // Falls back to "listening to" plus the app name when the built
                                // text is empty.
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(Radio80062.this, appIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            }
                            else {
                                Toast.makeText(Radio80062.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio80062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
                // handed to the cache service, to fire after the download. The play intent also
                // carries a PendingIntent that loads PLAYLIST_FILENAME through the playlist
                // manager. Live streams and non-downloadable items are skipped.
                case 11:
                    // Download and then play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the load and play PendingIntents are created under different request
                            // codes.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio80062_PlaylistManager.getIntentPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                    Radio80062_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            // Create the intent to play the chosen track
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes as a DOWNLOAD intent to AudioCacheService,
                                // with AUTOPLAY true and the play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.requestDownload(item1.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio80062");
                            }
                            else {
                                Toast.makeText(Radio80062.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: AUTOPLAY is false and no play intent is attached; the same
                // live-stream and downloadable checks as above apply.
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadFile(item1.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it the item does nothing.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, exactly as a tap does.
                case 14:
                case 15:
                    // Play selected item
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80062");
                    break;
                // Pause and stop act only when the row is the current track of this playlist
                // inside the service; autostart is turned off before the intent is sent.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio80062.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio80062.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Reset stops playback when the row is playing and zeroes its stored progress;
                // other rows only get progress zeroed, which needs the bound cache service. The
                // list is redrawn only when something was done.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (playingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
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
                // Deletes the cached copy directly through the bound service, or with a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCacheFile(item1.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; known groups return true even when their
                // checks skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before anything that registers receivers; onStart uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio80062_activity_title);
        // The control-bar stub is inflated with radio_controls; setInflatedId(-1) (View.NO_ID)
        // keeps whatever id the inflated layout declares.
        ViewStub controlsPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPanel != null) {
            controlsPanel.setLayoutResource(R.layout.radio_controls);
            controlsPanel.setInflatedId(-1);
            View result = controlsPanel.inflate();
            if (result == null) {
                controlsPanel.setVisibility(View.GONE);
            }
        }

        // Buttons are found lazily here and in updatePlayPauseButtons, so a field already set is
        // reused.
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

        // Requires R.id.recycler in audio_main; later methods dereference recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameResId(this);
        }

        boolean alreadyShowing;
        // alreadyShowing is true when the track info dialog was open or a fetch was pending;
        // below, it forces a fresh playlist load with max age 0.
        if (savedInstanceState != null) {
            alreadyShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = alreadyShowing;
            lastBadHtml = savedInstanceState.getString(STATE_INVALID7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                alreadyShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title bar text, which also re-records statusText through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            alreadyShowing = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not replay the autoplay track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is requested by LOAD from the saved file,
        // and a fixed one is built at once from the four resource arrays and shown.
        if (!Radio80062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80062_track_types,
                    R.array.Radio80062_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int before being
                // widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1_000;
                if (showingTrackInfo || alreadyShowing) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander array_source = new Playlist.PlaylistExpander(this);
                array_source.id = "Radio80062/radio_playlist_29";
                Playlist.PlaylistExpander expander = array_source.fromResources(this, R.array.Radio80062_track_files,
                        R.array.Radio80062_track_titles, R.array.Radio80062_track_descriptions,
                        R.array.Radio80062_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80062_track_types,
                        R.array.Radio80062_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio80062_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE asks applyToolbarColor to take the text color from the toolbar
        // theme.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll position and
                                // onCreate does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, drops pendingItem and
                        // removes dialog 3, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * True when the playlist is expandable; it keeps the refresh item in the options menu and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its share icon; when sharing is hidden
        // it is removed from the menu entirely.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps a handle on the refresh item for start and stop RefreshProgress, and starts
        // progress now if it was requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any track info fetch and drops pendingItem and the service reference; unbinding
     * itself is done in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final boolean consumed;
        switch (item.getItemId()) {
            // Shuffle items return false after acting, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // Repeat items count as handled only when a playlist exists, even though setRepeatMode
            // also updates the service and preferences without one.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            // Share text preference: the service's now-playing text, unless it equals no_track,
            // plus the current URL; else the playlist's current item; else the app name.
            case R.id.share: {
                String playingText = "";
                String action = Intent.ACTION_SEND;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem now = audioService.getCurrentItem();
                    if (now != null && now.hasUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += now.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(Radio80062.this, appIndex));
                }
                Intent shareIntent = new Intent(action);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // Saves the scroll position first, because the expanded playlist goes through
            // updatePlaylistView, which scrolls back to the saved index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80062");
                Analytics.logEvent("Radio", "Refresh", null);
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio80062.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio80062.this,
                            audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                consumed = false;
        }
        // Unhandled or unconsumed items fall through to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and playback state are stored on every pause, so restoreListPosition
        // finds them after any return.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for pendingItem,
     * with the task stored in trackInfoTask so a cancel can reach it.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoFields();
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, a new StreamInfoTask runs only when the URI differs from
                    // lastBadHtml; for the stream that failed last, the dialog opens with
                    // TrackInfo.empty() without a new request.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio80062_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Radio80062_MetadataCallback infoCallback = new Radio80062_MetadataCallback(this, item);
                        // For an asset, the path is prefixed with the playlist folder. Example:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                String trackFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trackFile);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio80062_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            // Anything that is neither a stream nor an asset is fetched by URI
                            // with RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // A null pendingItem posts the error runnable and logs the failure instead of
                    // starting a fetch.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio80062_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the ringtone types 1, 2 and 3 used in setRingtoneWithPermission.
     * Type 3 is passed on as sound type 4 (alarm). The pending request is cleared afterwards in
     * every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, 1);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, 2);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * For expandable playlists, the manager's saved status decides the reload on restart: EXPANDED
     * expands again, and SAVED loads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80062_PlaylistManager.readStatus(Radio80062.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1_000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
        // Marks that a configuration change is keeping state; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is written only while the dialog is showing; otherwise onCreate reads
     * its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, item);
        }
        outState.putString(STATE_INVALID7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    public void onStart()
    {
        super.onStart();

        // Read again on each start, so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound and bindPending together prevent a second bind while the first is still
        // connecting; both are reset in onStop.
        if (!serviceBound && !bindPending) {
            // Bind the audio service
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                    Radio80062.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start until the connection reports in and sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields so the next start registers again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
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
                    "com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls now if the service is already connected; otherwise it does
        // nothing until onServiceConnected calls it.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio80062_PlaylistManager.isSavingOrExpanding(Radio80062.this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds only what onStart or the connections marked as bound, and resets the flags so
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Dropping the cached views makes the next setTrackTitle and progress update look them up
        // again; the progress loop's pending post is removed from the time view.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch main color of white leaves the controls background unchanged; the secondary color
     * is always applied as the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int colorMain, final int colorSecondary)
    {
        if (colorMain != Color.WHITE) {
            toolbarColor = colorMain;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorSecondary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.action.LOAD", null,
                this, Radio80062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Drops the running fetch and its item, leaving the trackInfo text fields as they are.
     */
    void clearTrackInfoFields()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * A newly shown dialog starts at the top, because refreshTrackInfoFields scrolls to this
     * value.
     */
    void prepareTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void refreshTrackInfoFields()
    {
        // Does nothing unless the dialog is marked showing and its view exists; both are set
        // before showDialog(2) reaches onPrepareDialog.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title)));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, shoutcast, description) follows one pattern: heading,
        // divider and text are shown only when the value is non-empty, and hidden otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (contents != null) {
                contents.setText(trackInfoArtist);
                contents.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (contents != null) {
                contents.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        contents = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (contents != null) {
                contents.setText(trackInfoAlbum);
                contents.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (contents != null) {
                contents.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        contents = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (contents != null) {
                contents.setText(trackInfoYear);
                contents.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (contents != null) {
                contents.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        contents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (contents != null) {
                contents.setText(trackInfoShoutcast);
                contents.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (contents != null) {
                contents.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        contents = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (contents != null) {
                contents.setText(trackInfoDescription);
                contents.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the text is laid out, restoring
                    // trackInfoScrollY saved in onSaveInstanceState.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (contents != null) {
                contents.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the fetch callbacks, so the UI work is posted to mainHandler: remove progress
     * dialog 3, fill the fields, reset the scroll, mark showing, then show dialog 2, whose
     * onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        clearTrackInfoFields();
        if (mainHandler != null) {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    prepareTrackInfoView();
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;
        // TrackInfo.empty() is compared by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song "X" give "Station", a blank line, then "X";
            // an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, each formatted from its resource string.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so their dialog sections are hidden for any result
        // handled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service holds this playlist; play and pause
        // are never visible together.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False with no cache service or an empty name; otherwise the name is resolved through
        // cacheService.getFilePath and checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String uri)
    {
        // True for any non-null URI other than the last stream whose info failed; a null URI gives
        // false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping its current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                // When the service's playlist does not match the current one, it must at least be
                // the same list as the new one, or the service keeps its own playlist and the
                // method returns early.
                if (!nowPlaying.matches(playlist)) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the new list is searched by item, then by URI. Example: the
                    // service reports index 3, but its current item now sits at 5, so indexOf
                    // returns 5.
                    int current = nowPlaying.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(nowPlaying.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            current = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's own cursor
                    // untouched.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached unless the early return above fired; the service then takes the new playlist
            // with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    int lastRotationUnused;
    private int lastRotation = -1;
    /**
     * Present only while needRefreshAction keeps the refresh item; its action view is expanded and
     * collapsed as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist is obtained from an external source and may need to be expanded
     */
    private boolean playlistExpandable;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu acts on it, and
     * it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Row from the launch intent, or -1; it is reset to -1 once onServiceConnected or
     * updatePlaylistView has dealt with it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the service and playlist are both ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is shown
     */
    boolean showingTrackInfo;
    /**
     * The last stream whose 7.html could not be read
     */
    volatile String lastBadHtml;
    private boolean configRetained;
    /**
     * Scroll offset of the track info dialog, saved while it is showing and reapplied after its
     * text is laid out.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings fill the dialog; setTrackInfo writes them, and they are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Accessed by PlaylistCacheTask from its activity reference, so it must exist before the first
     * cache sync.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched
     */
    AudioItem pendingItem;
    /**
     * Inflated in onCreateDialog(2); scrolled and read again in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The fetch behind progress dialog 3, cancelled from that dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * serviceBound becomes true on connect; bindPending is true from bindService until onStop, so
     * onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags gate the context-menu entries and their handlers; all start true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created without a looper while the activity is constructed, so it is tied to the main thread
     * and posted runnables reach the UI from the task callbacks.
     */
    private final Handler mainHandler = new Handler();

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String prevText;
            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored entirely.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the title and the pause button, stops the blink with the
                    // time visible, and zeroes the seek bar and the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time and blanks the title, unless it
                    // currently reads the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            prevText = getString(R.string.no_track);
                            if (!statusText.equals(prevText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                }
                // Every state change redraws the rows and restarts the cache pass, so row statuses
                // follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only if it has been found; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a non-empty text is blanked unless
                // the title currently reads no_track.
                if ((text != null) && (text.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        prevText = getString(R.string.no_track);
                        if (!statusText.equals(prevText)) {
                            text = "";
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // A service error replaces the title only when a message came with it.
                String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each run flips the time view between visible and invisible; the BlinkController decides when
     * it runs.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Playlist to be played
     */
    private Playlist playlist;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows the position, using "0:00" when the service reports -1, and reposts itself every 1000
     * ms while playing. It posts on the seek bar when that exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int playTime = audioService.getPosition();
                    if (playTime != -1) {
                        seekBar.setProgress(playTime);
                        setCurrentTimeText(TimeFormatter.format(playTime));
                    }
                    else {
                        seekBar.setProgress(playTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1_000);
                    }
                }
                else {
                    int playTime = audioService.getPosition();
                    if (playTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(playTime));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1_000);
                    }
                }
            }
        }
    };
    /**
     * Both are replaced by applyToolbarColor, which onCreate calls.
     */
    private int primaryColor = ~(1 << 29);
    private int secondaryColor = ~(1 << 29);

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it holds none or the one shown here
                boolean updateService = true;
                // && binds tighter than ||, so the service is updated unless there is no service
                // or it holds a different non-null playlist. This is checked before playlist is
                // replaced, so it compares against the playlist shown until now.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A loaded playlist always starts with repeat OFF and the stored shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio80062_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // Written back to the manager's file right after loading.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, minus the save and the now-playing refresh; refresh
                // progress stops even when no playlist was returned.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio80062_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the progress; PlaylistStatus.valueOf throws for an
                // unknown name.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and the service read from its serviceRef; the
        // controls are refreshed, and blinking resumes if this playlist is paused.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            // A service holding the same non-empty playlist is adopted, so the activity and the
            // adapter share its instance. A different non-empty playlist is left alone, and an
            // empty or missing one is replaced by this one.
            if (playlist != null && audioService != null) {
                // If the audio player is empty, fill it with our playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay row wins over autoPlayPending; both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cancels any earlier pass before starting a new one, so the tracked pass always reflects the
     * latest state change.
     */
    private void startCacheSync()
    {
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheTask();
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
     * service has something to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.action.SAVE", null,
                this, Radio80062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio80062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache index is selected and loaded before the first sync pass, which then reconciles
        // rows against it.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio80062_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // The stored PLAYLIST_MODE wins; without it the order comes from the playlist, then the
        // service, then SEQUENTIAL. valueOf throws if the stored name is unknown.
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Starts the progress on the refresh item, or remembers to do so once the item exists.
     */
    private void startRefreshProgress()
    {
        // Expands the refresh item now if the menu exists; otherwise startProgressWhenReady tells
        // onCreateOptionsMenu to do it.
        boolean doEmbeddedProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doEmbeddedProgress = false;
        }
        startProgressWhenReady = doEmbeddedProgress;
    }

    /**
     * Collapses the refresh item if present and clears any request still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Acts only while the service holds this playlist; otherwise the controls are left as they
        // are.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is written only when the title view has not been found yet, which
                // playTrack and onStop arrange by nulling it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playTime = audioService.getPosition();
                setCurrentTimeText(playTime != -1 ? TimeFormatter.format(playTime) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removes a pending update before posting a new one, so only one progress loop
                    // runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1_000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlaylistActive()
    {
        // Identity of lists is decided by Playlist.isSameAs; with no service or no playlist the
        // answer is false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void expandPlaylist()
    {
        // Builds a fresh playlist shell with this activity's id, modes and owner, and puts it in
        // the manager's slot. The manager then expands it from the four resource arrays and saves
        // it afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80062.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80062_PlaylistManager.class);
        Playlist.PlaylistExpander array_source = new Playlist.PlaylistExpander(this);
        array_source.id = "Radio80062/radio_playlist_29";
        array_source.source = Playlist.PlaylistSource.AUTOMATIC;
        array_source.shuffleMode = getPlaybackOrder();
        array_source.repeatMode = Playlist.RepeatMode.OFF;
        array_source.ownerClassName = getClass().getName();
        Playlist getPlaylist = array_source.build();
        Radio80062_PlaylistManager.setCurrentPlaylist(getPlaylist);

        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio80062_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio80062_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio80062_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio80062_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void updatePlaylistView()
    {
        // Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to
        // the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio80062.this,
                    Radio80062.this, Radio80062.this, playlist, R.layout.audio_list_row_radio80062));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // The requested row plays if the service is stopped, or paused on a different playlist;
        // the request is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean running = playlist.isSameAs(audioService.getPlaylist());
            // Start the requested track when stopped, or when paused on another playlist
            if (audioService.isStopped() || audioService.isPaused() && !running) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // Without an explicit row, track 0 plays under the same conditions when
            // autoPlayPending is set.
            if (!autoPlayPending) {
                return;
            }
            boolean running = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !running) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private SharedPreferences getAudioPreferences()
    {
        // Private preferences that hold REPEAT_MODE and PLAYLIST_MODE; getPlaybackOrder reads the
        // latter back.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, stores it with a synchronous commit, then
     * toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Also updates the service's playlist object, which may be a different instance from this
     * activity's playlist.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }
        Playlist nowPlaying = null;
        if (audioService != null) {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = playbackOrder;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyToolbarColor(int textColor)
    {
        // Color.WHITE (-1) means no color was given: take it from the toolbar theme
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = textColor;
        }
        // The secondary color defaults to the primary and is derived from the toolbar theme when
        // one resolves; only the primary color is applied to views below.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so their shapes take the primary
        // color; the title and time text get it too.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void restoreListPosition()
    {
        // getPreferences(0) is this activity's own preferences file; a missing index scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are stored along with the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // A single Toast is created on first use and reused, with only its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and switches on the button; the cancel listener
        // covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Below Android M (API 23) the write-settings permission is granted at install, so it
        // counts as present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code for the ringtone storage permission, equal to ringtone type 1; 2392 and 2393
     * match types 2 and 3.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;

    private void requestWriteSettingsPermission(final int type, final int position)
    {
        // The request is stored before the dialog, because the answer comes back later in
        // onActivityResult.
        pendingRingtoneType = type;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package, with
                        // MUSIC_SETTINGS_WRITE_RINGTONE as the request code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, MUSIC_SETTINGS_WRITE_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    private boolean hasTelephony()
    {
        // A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; with no TelephonyManager the
        // device is assumed to have telephony.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            result = type != 0;
        }
        return result;
    }

    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS = 2;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARMS = 3;

    private void setItemAsSound(int position, int ringtoneType)
    {
        // Uses the sound types 1 ringtone, 2 notification and 4 alarm. It checks, in order,
        // mounted storage, a playlist, a valid row, a non-live item and telephony for ringtones,
        // then starts SetRingtoneService with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set streaming track to sound
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(Radio80062.this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(Radio80062.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio80062.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio80062.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio80062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(Radio80062.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only and other states count as unmounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setCurrentTimeText(String time)
    {
        // The time view is found lazily and re-found after onStop drops it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even if the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null) {
            // The playlist cursor moves even when playback cannot start below.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        // Without an adapter item or a service, nothing is sent to the service.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Radio80062.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
        startService(intent);
        // Nulling the title view lets updateNowPlaying write the new title.
        trackTitleView = null;
        if (serviceBound) {
            updateNowPlaying();
        }
        else {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private String getSoundTypeName(final int ringtoneType)
    {
        // Accepts 1, 2 and 4; any other value throws IllegalArgumentException, so callers convert
        // the alarm type 3 to 4 first.
        switch (ringtoneType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Takes the menu types 1 to 3. If storage permission is held, it maps 3 to sound type 4 and
     * applies the sound, clearing the pending request. Otherwise it asks, with a rationale dialog
     * when Android suggests one, using the type as the request code.
     */
    private void setRingtoneWithPermission(final int type, final int position)
    {
        pendingRingtoneType = type;
        pendingItemPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(Radio80062.this, permission);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio80062.this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingRingtoneType is still the type stored above, so it serves
                                // as the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio80062.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Radio80062.this, new String[] { permission }, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setItemAsSound(position, 1);
                    break;
                case 2:
                    setItemAsSound(position, 2);
                    break;
                case 3:
                    setItemAsSound(position, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared by the LOAD, SAVE and EXPAND requests and by the load PendingIntent, so all of them
     * use one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio80062_playlist.json";
    /**
     * Launch-intent extras: a row to autoplay, and a flag marking a launch from a notification.
     */
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_INVALID7_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
}
