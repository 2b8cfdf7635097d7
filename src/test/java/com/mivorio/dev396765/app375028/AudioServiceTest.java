/*
 * Drives AudioService, SoundboardService and SetRingtoneService with start intents and checks the
 * local broadcasts they send. The receiver records the STATE extra when there is one, and
 * otherwise the last segment of the action. A list such as ["Preparing", "Playing", "Stopped",
 * "ERROR"] therefore mixes states and error actions in arrival order. send starts a service with
 * an action and an optional track index and pumps the host. takeEvents returns and clears what was
 * recorded, so each assertion sees only events since the previous one. Test playlists come from
 * URLs: a name ending in ".mp3" becomes a remote track, anything else a stream.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the actions and the extra keys the services read and send.
     */
    private static final String PKG = "com.mivorio.dev396765.app375028.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        filter.addAction(PKG + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PKG + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PKG + "extra.STATE");
                // For example, a "...SetRingtoneService.RINGTONE_SET" broadcast without a STATE
                // extra is recorded as "RINGTONE_SET".
                events.add(state != null ? state : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = files[i].endsWith(".mp3") ? "remote" : "stream";
        }
        return new Playlist.PlaylistExpander("Test/radio_playlist_1", "Test")
                .expand(files, titles, titles, types).build();
    }

    private void send(AudioService service, String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves out the TRACK_INDEX extra, as pause, next, previous and stop
        // need none.
        if (trackIndex >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        }
        // Going through startService means the intent is delivered on the pump below, as a real
        // start would be.
        app.startService(intent);
        host.pump();
    }

    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeStopNextAndPreviousBroadcastTheirStates() throws Exception {
        AudioService service = host.service(AudioService.class.getName());
        service.setPlaylist(playlist("http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/live"));

        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
        assertEquals("Track 0", service.getNowPlayingText());
        // With no cached copy registered, the remote track reports streaming; the cached-copy test
        // checks the opposite.
        assertTrue(service.isStreaming());
        // Pausing sends only "Paused"; playing the same index again resumes with "Playing" and no
        // new "Preparing".
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing"), takeEvents());

        send(service, service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service, service.getStopAction(), -1);
        // Next and previous each prepare a new track, which gives two Preparing/Playing pairs
        // before the final "Stopped".
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), takeEvents());
        // After stop there is no current track and the position reads -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aFinishedTrackMovesOnAndTheLastOneStops() throws Exception {
        AudioService service = host.service(AudioService.class.getName());
        service.setPlaylist(playlist("http://localhost/a.mp3", "http://localhost/b.mp3"));
        send(service, service.getPlayAction(), 0);
        takeEvents();

        // Moving the main looper forward by AppHost.TRACK_MS lets the track play to its end; the
        // pump then runs the move to track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS));
        host.pump();
        assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
        assertEquals("Track 1", service.getNowPlayingText());
        // Track 1 is the last one, so its completion stops playback with only "Stopped" instead of
        // wrapping around.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS));
        host.pump();
        assertEquals(Arrays.asList("Stopped"), takeEvents());
    }

    @Test
    public void theDownloadPathsPlayIntentLoadsItsPlaylistAndPlaysTheCachedCopy() throws Exception {
        AudioService service = host.service(AudioService.class.getName());
        Playlist playlist = playlist("http://localhost/cached.mp3");
        String uri = playlist.getUri(0);
        // A 16-entry map holding a temp file with its flag set marks the track as cached;
        // registering it under audio_cache.dat lets AudioService find that copy.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        File file = new File(cache.createTempPath(uri));
        // The parent folders and an empty file are made so the cached path exists on disk.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setTempFile(uri, file.getPath());
        cache.setFlag(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            Intent load = new Intent(PKG + "Test.PlaylistManager.action.LOAD", null, app, AudioService.class);
            Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                    .putExtra(PKG + "extra.TRACK_INDEX", 0)
                    .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id)
                    .putExtra(PKG + "extra.TITLE", "Track 0")
                    .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
            // Called directly rather than through send so nothing is pumped: the service lacks the
            // playlist and starts the load intent carried in the PendingIntent.
            service.onStartCommand(play, 0, 1);
            assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

            // Handing over the playlist lets the pending play request go ahead.
            AudioService.onPlaylistLoaded(playlist);
            host.pump();
            assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents());
            // The player's data source is the cached file path, not the URL, so the track is not
            // streaming.
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player.mediaPlayer).getDataSource());
        } finally {
            // The registry is static; putting null back keeps this cache map out of later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
            file.delete();
        }
    }

    @Test
    public void anUnknownTrackAndAMediaErrorEndInError() throws Exception {
        AudioService service = host.service(AudioService.class.getName());
        service.setPlaylist(playlist("http://localhost/a.mp3"));

        // Index 7 is past the end of a one-track playlist, so the service stops and reports ERROR
        // without ever preparing.
        send(service, service.getPlayAction(), 7);
        assertEquals(Arrays.asList("Stopped", "ERROR"), takeEvents());

        send(service, service.getPlayAction(), 0);
        // A media error raised while playing ends the track with "Stopped" and "ERROR" and leaves
        // no current track.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        host.pump();
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "ERROR"), takeEvents());
        assertFalse(service.hasTrack());
    }

    @Test
    public void soundboardPausesWhenAudioBecomesNoisy() throws Exception {
        SoundboardService service = host.service(SoundboardService.class.getName());
        service.setPlaylist(playlist("http://localhost/a.mp3"));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        // The noisy-audio intent goes out as an ordinary app broadcast, not a local one, and
        // SoundboardService pauses on it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), takeEvents());
    }

    @Test
    public void setRingtoneSetsTheDefaultOfEachTypeAndRefusesALiveStream() throws Exception {
        // Answers any path with 1024 bytes, giving the ringtone service a file to fetch for the
        // remote track.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[1024];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Track 0 is a remote ".mp3" on the local server; track 1, "live", is a stream.
            Playlist playlist = playlist("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", "http://127.0.0.1/live");
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            // For each of ringtone, notification and alarm, the new default must be a MediaStore
            // content URI.
            for (int type : types) {
                startSetRingtone(playlist, 0, type);
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                assertTrue(String.valueOf(uri), uri != null && uri.getAuthority().equals(MediaStore.AUTHORITY));
            }
            // The toast from the last call, the alarm, names the track title.
            assertEquals("Track 0 is now your alarm sound.", ShadowToast.getTextOfLatestToast());
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

            // Asking for the live stream leaves the ringtone default unchanged, broadcasts ERROR
            // and shows the live-stream toast.
            startSetRingtone(playlist, 1, RingtoneManager.TYPE_RINGTONE);
            assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), takeEvents());
            assertEquals(app.getString(R.string.ringtone_not_set_live_stream), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sends the item, its folder and the ringtone type, then pumps so the service has finished
     * before the caller asserts.
     */
    private void startSetRingtone(Playlist playlist, int index, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PKG + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(PKG + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        host.pump();
    }
}
