/*
 * Soundboard variant of AudioService that maps soundboard action strings onto the inherited
 * handlers and pauses playback when audio becomes noisy. It manages audio focus with a cached
 * AudioFocusRequest on API 26 and above, or the older helper call below that. Pressing play on a
 * sound that is already playing restarts it from the beginning. Position saving and the playback
 * lifecycle hooks are left empty.
 */
package com.mivorio.dev396765.app375028;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;
    /**
     * Pauses by calling onStartCommand directly with a PAUSE intent instead of starting a service,
     * so the AudioService.class component in that intent plays no part in routing.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                Intent pauseIntent = new Intent("com.mivorio.dev396765.app375028.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev396765.app375028.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev396765.app375028.soundboard.action.REWIND";
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev396765.app375028.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev396765.app375028.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev396765.app375028.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev396765.app375028.soundboard.action.SKIP";
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context here and removed in onDestroy; a failure is
            // swallowed so it cannot stop the service from being created.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onCreate; the catch absorbs that.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev396765.app375028.soundboard.action.PLAY").equals(action)) {
                handlePlay(intent);
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.PAUSE").equals(action)) {
                handlePause(true);
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.SKIP").equals(action)) {
                handleSkip();
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.STOP").equals(action)) {
                handleStop();
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.REWIND").equals(action)) {
                handleRewind();
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.URL").equals(action)) {
                handleUrl(intent);
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.PAUSE_IF_PLAYING").equals(action)) {
                handlePauseIfPlaying();
            } else if (("com.mivorio.dev396765.app375028.soundboard.action.PLAY_IF_PAUSED").equals(action)) {
                handlePlayIfPaused(intent);
            }
        }
        // 2 is START_NOT_STICKY, so the system does not recreate the service with a null intent
        // after killing it. Actions not matched above do nothing.
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void clearPosition(String key) {
    }

    @Override
    protected final void savePosition(String key, long position) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getStartMode() {
        return 2;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Abandons focus only when it is held and a helper exists, and switches to NO_FOCUS
            // only if the helper reports success. On API 26 and above it passes the same cached
            // request that was used to request focus.
            if (this.audioFocus == AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                this.audioFocus = AudioFocus.NO_FOCUS;
            }
        } else if (this.audioFocus == AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Requests focus only when it is not already held, so repeated calls do not send
            // duplicate requests; the state becomes FOCUSED only on success.
            if (this.audioFocus != AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                this.audioFocus = AudioFocus.FOCUSED;
            }
        } else if (this.audioFocus != AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(3)) {
            this.audioFocus = AudioFocus.FOCUSED;
        }
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built once and cached, so the request and the abandon share one object. It accepts
        // delayed focus gain, asks to be paused rather than ducked, and uses audioFocusHelper as
        // its change listener.
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.focusRequest;
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    final void handlePlay(Intent intent) {
        // If the sound is already playing and the player supports seeking, play first seeks back
        // to 0 so the sound restarts; the base handler then runs in every case.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.supports(Player.Capability.SEEK_TO)) {
            this.player.seekTo(0);
        }
        super.handlePlay(intent);
    }
}
