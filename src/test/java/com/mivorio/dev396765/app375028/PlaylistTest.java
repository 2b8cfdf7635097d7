/*
 * Covers building, saving and navigating a Playlist, and AudioItem parcelling. PlaylistExpander
 * turns parallel arrays of files, titles, descriptions and types into items. It fetches .pls and
 * .m3u links from a local server and puts their entries in place of the link. PlaylistLoader saves
 * to and loads from app files, with separate outcomes for a missing file, broken JSON and a loader
 * that was already cancelled. next and previous follow the repeat and shuffle modes. The server's
 * /slow.pls sends one header line, signals, then holds the connection until release opens, so an
 * expansion can be cancelled mid-read.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Entry 1 is an absolute URL with a title; entry 2 is the relative "song.mp3" with no
        // title, so it resolves to base + "/song.mp3" and keeps the link's own text, "Track 3".
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:9/live\nTitle1=Live one\n"
                + "File2=song.mp3\nLength2=-1\nVersion=2\n");
        // The EXTINF title applies to the URL after it; "other.ogg" has none, so it resolves to
        // base + "/other.ogg" and is titled "Track 4".
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Morning show\nhttp://127.0.0.1:9/morning?x=1\nother.ogg\n");
        server.createContext("/slow.pls", exchange -> {
            // Length 0 sends a response of unknown length, so the reader keeps waiting for more
            // after the first line.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("[playlist]\n".getBytes("UTF-8"));
            // Flushing gets the header line to the client before the handler blocks.
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a held /slow.pls handler finish before the server is
        // stopped.
        release.countDown();
        server.stop(0);
    }

    private Playlist build(String[] files, String[] types) {
        String[] texts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "Radio 1");
        return expander.expand(files, texts, texts, types).build();
    }

    @Test
    public void expandKeepsPlainTracksAndReplacesPlaylistLinksByTheirEntries() {
        // " remote" with a leading space and "PLAYLIST" in capitals are still accepted, as the
        // checks on item 2 and on the m3u entries show.
        Playlist playlist = build(
                new String[] {"http://127.0.0.1:9/stream", "intro.mp3", "http://127.0.0.1:9/a.mp3", base + "/radio.pls", base + "/radio.m3u"},
                new String[] {"stream", "asset", " remote", "playlist", "PLAYLIST"});

        assertEquals("Radio1", playlist.folder);
        // Three plain tracks plus two entries from each link: 3 + 2 + 2 = 7.
        assertEquals(7, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        // Link entries follow the plain tracks in link order; the ".mp3" and ".ogg" files become
        // REMOTE, the other URLs STREAM.
        String[] uris = {"http://127.0.0.1:9/live", base + "/song.mp3", "http://127.0.0.1:9/morning?x=1", base + "/other.ogg"};
        String[] titles = {"Live one", "Track 3", "Morning show", "Track 4"};
        AudioItem.Type[] types = {AudioItem.Type.STREAM, AudioItem.Type.REMOTE, AudioItem.Type.STREAM, AudioItem.Type.REMOTE};
        for (int i = 0; i < 4; i++) {
            AudioItem entry = playlist.getItem(3 + i);
            assertEquals(uris[i], entry.uri);
            assertEquals(titles[i], entry.title);
            assertEquals(types[i], entry.type);
        }
    }

    @Test
    public void expandingFailsOnAnUnreadableLinkAndStopsWhenCancelled() throws Exception {
        Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "Radio 1");
        // The server has no handler for /missing.pls, so expansion fails and build returns null; a
        // failure does not count as cancelled.
        assertNull(broken.expand(new String[] {base + "/missing.pls"}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"}).build());
        assertFalse(broken.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "Radio 1");
        assertTrue(expander.isPending());
        // Expansion blocks on /slow.pls, so it runs on its own thread while this thread cancels
        // it.
        Thread worker = new Thread(() -> expander.expand(new String[] {base + "/slow.pls"}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"}));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        // The cancel must end the worker within 10 seconds although the server still holds the
        // connection, and build then returns null.
        expander.cancel();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void isExpandableOnlyWithAPlaylistLink() {
        // Resources whose string arrays are fixed by id: 1 has no "playlist" type, 2 has one, and
        // every other id gives three placeholder entries.
        Context arrays = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                Resources real = context.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        switch (id) {
                            case 1: return new String[] {"stream", "asset", "remote"};
                            case 2: return new String[] {"stream", "playlist"};
                            default: return new String[] {"a", "b", "c"};
                        }
                    }
                };
            }
        };
        // Only the type array that holds "playlist" makes the playlist expandable.
        assertFalse(Playlist.isExpandable(arrays, 1, 3));
        assertTrue(Playlist.isExpandable(arrays, 2, 3));
        // No type read here is "playlist", so the three items are built without any fetch.
        assertEquals(3, new Playlist.PlaylistExpander(arrays).fromResources(arrays, 3, 3, 3, 1).build().size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestampAndLoadErrorsAreReported() throws IOException {
        Playlist playlist = build(new String[] {"http://127.0.0.1:9/stream", "intro.mp3"}, new String[] {"stream", "asset"});
        playlist.getItem(1).artist = "Band";
        // Taken before saving, so the loaded timestamp must fall between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio1_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio1_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        // The reloaded playlist matches the original, and the artist set on item 1 survives the
        // save.
        assertTrue(loaded.matches(playlist));
        assertEquals("Band", loaded.getItem(1).artist);
        assertEquals("Radio1", loaded.folder);

        // A file that was never saved throws FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "Radio2_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON must throw an IOException other than FileNotFoundException and leave the
        // loader marked as failed.
        try (OutputStream out = context.openFileOutput("Radio3_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "Radio3_playlist.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
        // A loader already cancelled returns without reading, so its timestamp stays 0.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Radio1_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = build(new String[] {"a", "b", "c", "d"}, new String[] {"asset", "asset", "asset", "asset"});
        // From the last index, a manual next wraps to 0 and previous wraps back to 3.
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        // ONE_TRACK repeats index 3 on completion, ALL_TRACKS wraps to 0, and OFF ends at -1 when
        // the last track completes.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        // Starting at 2, each completion must reach an index not yet played, and previous must
        // return to the index before it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 0; i < 3; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            assertTrue(played.add(playlist.getCurrentIndex()));
            playlist.previous();
            assertEquals(before, playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        // With all four indexes played and repeat off, one more completion ends the playlist at
        // -1.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "Description", "http://127.0.0.1:9/a.mp3", AudioItem.Type.REMOTE);
        item.year = "1999";
        // The item is written, the parcel is rewound to 0 and read back, so the copy passes only
        // through the parcel's bytes.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        // The year survives the round trip, and an artist left unset comes back null.
        assertEquals("1999", copy.year);
        assertNull(copy.artist);
        assertNotNull(AudioItem.empty());
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }
}
