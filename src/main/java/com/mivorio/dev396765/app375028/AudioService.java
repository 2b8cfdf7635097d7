/*
 * Plays the tracks of one Playlist through one MediaPlayer at a time, each wrapped in a Player,
 * and moves between Stopped, Preparing, Playing and Paused, broadcasting every change locally.
 * Commands come as start intents, which onStartCommand dispatches by action, or as direct calls
 * from bound stations. Audio focus, the notification and per-URI resume positions kept in
 * SharedPreferences follow each state change. A play intent that names a playlist this service
 * does not hold sends the intent's load PendingIntent and parks the intent until a playlist
 * manager calls the static onPlaylistLoaded, which posts to every running instance on the main
 * thread.
 */
package com.mivorio.dev396765.app375028;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a playlist with MediaPlayer: asset files, remote files (their cached copy when
 * AudioCacheService has one) and live streams. The stations bind to it, send it the actions its
 * get...Action() methods return, and follow it through its local broadcasts.
 */
public class AudioService extends Service {
    /**
     * The constant names travel as the STATE extra of STATE_CHANGED, so renaming one changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * FOCUSED is set only after a granted request or an AUDIOFOCUS_GAIN callback;
     * requestAudioFocus does not ask again while it holds.
     */
    enum AudioFocus { FOCUSED, NO_FOCUS }

    /** The MediaPlayer of one track, and what it can do. */
    static class Player {
        enum Capability { SEEK_TO }

        /**
         * Each Player owns a fresh MediaPlayer, released by releasePlayer or trackCompleted.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final boolean live;
        /**
         * Set by the prepared listener and cleared by the error listener; pause, getPosition and
         * keepPosition touch the MediaPlayer only when it is set.
         */
        boolean prepared;

        Player(boolean live) {
            this.live = live;
        }

        /** A live stream cannot seek. */
        boolean supports(Capability capability) {
            // For example a live player asked for SEEK_TO gives false; every other combination
            // gives true.
            return !(live && capability == Capability.SEEK_TO);
        }

        void seekTo(int msec) {
            mediaPlayer.seekTo(msec);
        }
    }

    /** Asks AudioManager for focus and pauses and resumes playback as focus comes and goes. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Resolved when the helper is built in onCreate, after the service's context is attached,
         * so getSystemService works here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /**
         * Remembers whether playback was running when a transient loss arrived.
         */
        private boolean resumeOnGain;

        boolean requestFocus(int durationHint) {
            // Used below API 26; true only when AudioManager grants the request.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            // Hands back the listener that asked, which identifies the request below API 26.
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // On gain, playback resumes only when it was running at the last transient loss;
            // handlePlayIfPaused(null) replays the current track, which playTrack resumes.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.FOCUSED;
                if (resumeOnGain) {
                    resumeOnGain = false;
                    handlePlayIfPaused(null);
                }
            } else {
                // A permanent loss gives the focus up; a transient one resumes when it comes back.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioFocus = AudioFocus.NO_FOCUS;
                } else {
                    // Any other value, including a loss where ducking is allowed, lands here and
                    // pauses as well.
                    resumeOnGain = isPlaying();
                }
                // handlePauseIfPlaying acts only in Playing, so a track still preparing is not
                // paused by a focus loss.
                handlePauseIfPlaying();
            }
        }
    }

    /**
     * Every action, extra and broadcast name starts with this prefix; receivers must match the
     * full strings.
     */
    static final String PREFIX = "com.mivorio.dev396765.app375028.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    /**
     * Each broadcast goes through broadcast(), which adds CATEGORY_DEFAULT, so receivers' filters
     * need that category.
     */
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    /** The cache file the stations make AudioCacheService's current one. */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Same id as AudioCacheSaver's notification, so both post to the channel created in
     * updateNotification.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Base id; the id posted is this plus getServiceType().
     */
    private static final int NOTIFICATION_ID = 1000;

    /** The running services, for the playlist managers' static calls. */
    private static final List<AudioService> services = new CopyOnWriteArrayList<>();

    /** The player type the stations ask for (always 3); sent back with each state change. */
    public int playerType;

    /**
     * Changed only through setPlaybackState, which broadcasts every change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Non-null exactly while a track is loaded; hasTrack and isStreaming read it.
     */
    Player player;
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;

    /**
     * Static callbacks post here, so the playlist and pending-play fields are touched only on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once by buildAudioFocusRequest and reused for request and abandon.
     */
    private AudioFocusRequest audioFocusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Meaningful only while player is non-null; isStreaming checks both.
     */
    private boolean streaming;
    private boolean autoStart;
    /**
     * Decides whether handleStop ends the service and whether onUnbind may.
     */
    private boolean bound;
    /** A play intent waiting for its playlist to be loaded by its manager. */
    private Intent pendingPlay;
    private BroadcastReceiver managerReceiver;

    /** Called by a playlist manager (on its worker thread) with the playlist it loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The copy-on-write list lets this loop run on a worker thread while onCreate and
        // onDestroy add and remove services.
        for (final AudioService service : services) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each service compares the playlist with its own pending play; one without a
                    // match ignores it.
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded, as it was before. A
     * stopped service lets go of its copy, so the next station to bind hands it the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist base) {
        for (final AudioService service : services) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps its copy, so the track it plays is not
                    // pulled from under it.
                    if (service.playlist != null && service.isStopped() && service.playlist.isSameAs(base)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    /** The path of the cached copy of a remote file, or null when there is none. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // No registered cache, a null uri, or an item not flagged as kept all mean streaming.
        if (cache != null && uri != null && cache.isStored(uri)) {
            String path = cache.getFilePath(uri);
            // The file must still exist on disk; the flag can outlive the file.
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
        // Registered so the static playlist callbacks reach this instance until onDestroy removes
        // it.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        // Clears the pending play first, so a playlistLoaded already posted before removal finds
        // nothing to do.
        cancelPendingPlay();
        // releasePlayer saves the position through onPlaybackStopped before the MediaPlayer goes.
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // Without the extra the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A stopped service ends once unbound; one still playing or paused keeps running as a
        // started service.
        bound = false;
        if (isStopped()) {
            stopSelf();
        }
        // Returning true asks the system to call onRebind on the next bind, which sets bound
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may pass a null intent; nothing is dispatched then.
        if (intent != null) {
            String action = intent.getAction();
            // Compared through the getters, so a subclass that renames its actions is still routed
            // here; unknown actions are ignored.
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getNextAction().equals(action)) {
                handleSkip();
            } else if (getPreviousAction().equals(action)) {
                handleRewind();
            }
        }
        // START_STICKY unless a subclass overrides getStartMode.
        return getStartMode();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /** The skip action of this service (a subclass may name it otherwise). */
    public String getNextAction() {
        return getSkipAction();
    }

    /** The rewind action of this service (a subclass may name it otherwise). */
    public String getPreviousAction() {
        return getRewindAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto start on, a stopped service plays the current track of the playlist it is given. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing starts unless auto start is on, the service is stopped and the current index is
        // valid.
        if (autoStart && playlist != null && isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    public void setAutoStart(boolean enabled) {
        autoStart = enabled;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, or -1 when no track is ready. */
    public int getPosition() {
        // Also -1 during Preparing, before the prepared listener has run.
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** True when the track plays over the network rather than from an asset or a cached copy. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Stops, and forgets the position kept for the track, so it starts again from the beginning. */
    public void stopPlayback() {
        // handleStop saves the position through onPlaybackStopped; onPlaybackReset must come after
        // to clear it, and currentItem is still set after the release for that.
        handleStop();
        onPlaybackReset();
    }

    /** Play the intent's TRACK_INDEX (the playlist's current track without one). */
    void handlePlay(Intent intent) {
        // Without a PLAYLIST_ID the intent plays on whatever playlist is held.
        String playlistId = intent != null ? intent.getStringExtra(EXTRA_PLAYLIST_ID) : null;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent);
            return;
        }
        // -1 tells playTrack to use the playlist's current index.
        playTrack(intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1,
                intent != null ? intent.getStringExtra(EXTRA_TITLE) : null);
    }

    /**
     * Pauses a track that is playing or preparing. Asked to pause while stopped, the service
     * announces its state again, unless told to ignore that case.
     */
    void handlePause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A preparing player is not yet prepared; the state still becomes Paused, so the
            // prepared listener, which needs Preparing, will not start it.
            if (player.prepared) {
                player.mediaPlayer.pause();
                onPlaybackPaused();
            }
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // Re-broadcasts Stopped so receivers refresh their view.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void handlePauseIfPlaying() {
        if (isPlaying()) {
            // true, so a focus loss never re-announces Stopped.
            handlePause(true);
        }
    }

    void handlePlayIfPaused(Intent intent) {
        if (isPaused()) {
            // A null intent plays the current index; playTrack sees the same item and resumes it.
            handlePlay(intent);
        }
    }

    void handleSkip() {
        if (playlist == null) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        // The advance is marked MANUAL; how the index moves is up to Playlist.next.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playTrack(playlist.getCurrentIndex(), null);
    }

    void handleRewind() {
        if (playlist == null) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        playlist.previous();
        playTrack(playlist.getCurrentIndex(), null);
    }

    void handleStop() {
        // Position is saved during the release, then focus and notification go, and Stopped is
        // broadcast last.
        releasePlayer();
        abandonAudioFocus();
        removeNotification();
        setPlaybackState(PlaybackState.Stopped);
        // A bound service stays alive for its stations.
        if (!bound) {
            stopSelf();
        }
    }

    /** Plays the URL in the intent's data, titled by its TITLE extra, outside the playlist. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (url == null) {
            fail(getString(R.string.audio_error_playing, title != null ? title : ""));
            return;
        }
        // Typed REMOTE so prepare uses a cached copy when one exists; the item is not added to the
        // playlist.
        prepare(new AudioItem(title != null ? title : url, "", url, AudioItem.Type.REMOTE));
    }

    /**
     * Reached from the prepared listener and from playTrack's resume path; the state is set before
     * the notification, because updateNotification picks icon and actions from isPlaying().
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void startPlayer() {
        // Playback starts even if focus is refused.
        requestAudioFocus();
        player.mediaPlayer.start();
        onPlaybackStarted();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(STATE_CHANGED);
        // Holds the enum name, e.g. "Paused".
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Shows the text in the service's notification, in the foreground while playing. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating a channel that already exists leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous), control(getPreviousAction()))
                .addAction(isPlaying()
                        ? new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), control(getPauseAction()))
                        : new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), control(getPlayAction())))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next), control(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), control(getStopAction()));
        // Playlist ids read "<Station>/radio_playlist_<n>": a tap opens that station.
        if (playlist != null && playlist.id != null && playlist.id.indexOf('/') > 0) {
            // For example an id "Radio/radio_playlist_2" opens the activity class PREFIX +
            // "Radio"; an id with no '/' or starting with '/' sets no tap action.
            Intent open = new Intent().setClassName(this, PREFIX + playlist.id.substring(0, playlist.id.indexOf('/')))
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        if (isPlaying()) {
            // Playing keeps the service in the foreground; otherwise it leaves the foreground but
            // keeps the notification and reposts it with the new text.
            startForeground(NOTIFICATION_ID + getServiceType(), builder.build());
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID + getServiceType(), builder.build());
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void requestAudioFocus() {
        // The && skips the request while FOCUSED; from API 26 the shared AudioFocusRequest is
        // used.
        if (audioFocus != AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Only held focus is abandoned; if AudioManager refuses, the state stays FOCUSED.
        if (audioFocus == AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    /** Built once, so abandoning focus hands AudioManager the request that asked for it. */
    AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    /** Tells notifications of this service apart from those of its subclasses. */
    int getServiceType() {
        // Added to NOTIFICATION_ID, so each service type posts its own notification.
        return 0;
    }

    /** What onStartCommand returns. */
    int getStartMode() {
        return START_STICKY;
    }

    /** A track starts: it goes on from the position kept for it. */
    protected void onPlaybackStarted() {
        // Only a fresh start at 0 of a seekable player moves; a live stream is never moved.
        if (player.supports(Player.Capability.SEEK_TO) && player.mediaPlayer.getCurrentPosition() == 0) {
            // Positions are keyed by the track's uri, 0 when none was kept.
            long position = positions().getLong(currentItem.uri, 0);
            if (position > 0) {
                // Kept values come from getCurrentPosition, an int in ms, so the cast does not
                // lose them.
                player.seekTo((int) position);
            }
        }
    }

    protected void onPlaybackPaused() {
        keepPosition();
    }

    /** Called while the stopped track's player still exists. */
    protected void onPlaybackStopped() {
        keepPosition();
    }

    /** The track ended or was reset: it starts from the beginning next time. */
    protected void onPlaybackReset() {
        if (currentItem != null) {
            clearPosition(currentItem.uri);
        }
    }

    protected void savePosition(String key, long position) {
        positions().edit().putLong(key, position).apply();
    }

    protected void clearPosition(String key) {
        positions().edit().remove(key).apply();
    }

    private SharedPreferences positions() {
        // One preferences file holds the positions of all tracks.
        return getSharedPreferences("AudioService", MODE_PRIVATE);
    }

    private void keepPosition() {
        // A player that is still preparing, failed or live saves nothing.
        if (player.prepared && player.supports(Player.Capability.SEEK_TO)) {
            savePosition(currentItem.uri, player.mediaPlayer.getCurrentPosition());
        }
    }

    private void playTrack(int index, String title) {
        if (playlist == null) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index == -1) {
            // -1 becomes the current index, or 0 when the current index is negative.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // A title that no longer matches the index (the list changed) is looked up by title.
        if (title != null && playlist.isValidIndex(index) && !title.equals(playlist.getItem(index).title)) {
            // The loop does not stop at a match, so the last matching title wins: titles "A", "B",
            // "A" searched for "A" give index 2.
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                }
            }
        }
        // Still invalid after the lookup: the failure message carries the index.
        if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.audio_error_no_track, index));
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Same item already loaded: only a paused one is resumed; a playing or preparing one is
        // left as it is.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (isPaused()) {
                // Resuming is what a prepared player does next.
                if (player.prepared) {
                    onPrepared(player.mediaPlayer);
                } else {
                    // Paused during preparation: back to Preparing, so the prepared listener
                    // starts it when ready.
                    setPlaybackState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // A different item, or no player: load it fresh.
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Released before currentItem changes, so the old track's position is saved under its own
        // uri.
        releasePlayer();
        currentItem = item;
        final Player newPlayer = new Player(item.type.isLiveStream());
        player = newPlayer;
        MediaPlayer mediaPlayer = newPlayer.mediaPlayer;
        // setAudioAttributes exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running while the MediaPlayer plays.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                newPlayer.prepared = true;
                // A track paused while it was preparing waits for play.
                if (newPlayer == player && playbackState == PlaybackState.Preparing) {
                    // The newPlayer == player check drops a late callback from a player that has
                    // already been replaced.
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Not checked against newPlayer, unlike the prepared listener.
                trackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A failed player has no position worth keeping.
                newPlayer.prepared = false;
                fail(getString(R.string.audio_error_playing, getTrackTitle()));
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Intent intent = new Intent(POSITION_CHANGED);
                // Reports the position after each seek, including the resume seek in
                // onPlaybackStarted.
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
                broadcast(intent);
            }
        });
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder: folder "/" uri.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer has taken the descriptor, so it is closed here.
                fd.close();
                streaming = false;
            } else {
                // A kept copy is preferred; streaming only when there is none.
                String cached = getCachedPath(item.uri);
                streaming = cached == null;
                mediaPlayer.setDataSource(streaming ? item.uri : cached);
            }
        } catch (IOException | RuntimeException e) {
            // fail releases the new player; it is not prepared, so no position is saved.
            fail(getString(R.string.audio_error_playing, getTrackTitle()));
            return;
        }
        // Listeners get TRACK_CHANGED, then the Preparing state, then the text, all before
        // preparation begins.
        nowPlayingText = getTrackTitle();
        broadcast(new Intent(TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        Intent text = new Intent(NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(text);
        // Returns at once; playback continues in the prepared listener on the main looper.
        mediaPlayer.prepareAsync();
    }

    /** Goes on by the playlist's repeat mode; stops after the last track when repeat is off. */
    private void trackCompleted() {
        // Released directly rather than through releasePlayer, so the end position is not saved;
        // onPlaybackReset clears the kept one.
        player.mediaPlayer.release();
        player = null;
        onPlaybackReset();
        // A live stream, no playlist, or an item no longer in the list gives -1 and the service
        // stops.
        int index = playlist != null && !currentItem.type.isLiveStream() ? playlist.indexOf(currentItem) : -1;
        if (index != -1) {
            // The index is set back to the finished track before advancing, in case the current
            // index moved meanwhile.
            playlist.setCurrentIndex(index);
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            // If Playlist.next leaves the current index at -1, the branch below stops.
            index = playlist.getCurrentIndex();
        }
        if (index != -1) {
            playTrack(index, null);
        } else {
            handleStop();
        }
    }

    /** Stops, then reports the error, so the stations' title shows the message last. */
    private void fail(String message) {
        // Same steps as handleStop, but without stopSelf, so an unbound service stays after a
        // failure.
        releasePlayer();
        abandonAudioFocus();
        removeNotification();
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = new Intent(ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // Runs while the player still exists, so the position can be saved.
            onPlaybackStopped();
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void removeNotification() {
        // true removes the foreground notification; the cancel also removes one reposted through
        // notify while paused.
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID + getServiceType());
    }

    private PendingIntent control(String action) {
        // The action's hash as request code gives each control its own PendingIntent; the explicit
        // getClass() target sends it to this service type, subclasses included.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), 0);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The download path's play intent names a playlist this service does not hold: the intent's
     * PLAYLIST_LOAD_INTENT has its manager load it, and the play goes on in playlistLoaded.
     */
    private void awaitPlaylist(Intent intent) {
        // Only one play waits at a time; a newer one replaces the older and its receiver.
        cancelPendingPlay();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        pendingPlay = intent;
        // Without a prefix no failure broadcast is watched, and the play waits until a matching
        // playlist is loaded.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    cancelPendingPlay();
                    fail(getString(R.string.audio_error_no_playlist));
                }
            };
            // For example a prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        }
        try {
            // The load runs elsewhere; a canceled PendingIntent fails at once.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlay();
            fail(getString(R.string.audio_error_no_playlist));
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // Matched by id against the parked intent's PLAYLIST_ID; other playlists are ignored.
        if (pendingPlay != null && loaded != null && loaded.id != null
                && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            // Cleared first, which also unregisters the failure receiver; setPlaylist then makes
            // the ids match, so handlePlay plays instead of waiting again.
            cancelPendingPlay();
            setPlaylist(loaded);
            handlePlay(intent);
        }
    }

    private void cancelPendingPlay() {
        pendingPlay = null;
        if (managerReceiver != null) {
            // Unregistered, so a later PLAYLIST_NOT_LOADED cannot fail a new play.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
}
