/*
 * Tests StreamInfoTask against a local HttpServer whose status code and page the tests set, and
 * RemoteTrackInfoTask against metadata registered on Robolectric's ShadowMediaMetadataRetriever.
 * The listener records each onLoaded info and each onError as "url code" in calls, so both the
 * order and the kind of callbacks can be checked. run executes a task, and finish polls the paused
 * main looper until the task reaches FINISHED, so the result posted from the worker thread
 * arrives.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * Volatile because the server's handler runs on a thread of its own while the test thread
     * changes these between runs.
     */
    private volatile int status = 200;
    private volatile String page;
    /**
     * The last path asked for, which shows the task turned /stream into /7.html.
     */
    private volatile String requested;
    private final List<Object> calls = new ArrayList<>();
    private final TrackLoader.LoadListener listener = new TrackLoader.LoadListener() {
        @Override
        public void onLoaded(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and backlog 0 the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same page and status.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() throws Exception {
        // The fields in order are current listeners, status, peak, max, unique listeners and
        // bitrate; the title keeps its own comma, so only the first six commas split.
        page = "<html><head></head><body>3,1,7,32,2,128,Artist - Song, live</body></html>";
        run(new StreamInfoTask(listener), streamUrl);
        assertEquals("/7.html", requested);
        assertEquals(1, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failedLookupsReportTheUrlAndCodeThenTheEmptyInfo() throws Exception {
        // Four failures, each reported by onError and then by onLoaded with the shared empty info:
        // three fields give -1, a non-number gives -1, a 404 gives -3 and an unreachable server
        // gives -2.
        page = "<html><body>3,1,7</body></html>";
        run(new StreamInfoTask(listener), streamUrl);
        page = "<html><body>three,1,7,32,2,128,Song</body></html>";
        run(new StreamInfoTask(listener), streamUrl);
        status = 404;
        run(new StreamInfoTask(listener), streamUrl);
        // With the server down the connection itself fails.
        server.stop(0);
        run(new StreamInfoTask(listener), streamUrl);
        assertEquals(8, calls.size());
        assertEquals(streamUrl + " -1", calls.get(0));
        assertEquals(streamUrl + " -1", calls.get(2));
        assertEquals(streamUrl + " -3", calls.get(4));
        assertEquals(streamUrl + " -2", calls.get(6));
        // The odd places hold the same TrackInfo.empty() instance each time.
        for (int i = 1; i < 8; i += 2) {
            assertSame(TrackInfo.empty(), calls.get(i));
        }
    }

    @Test
    public void cancelledLookupCallsBackNothing() throws Exception {
        page = "<html><body>3,1,7,32,2,128,Song</body></html>";
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(streamUrl);
        // Cancelled at once with interruption allowed, so neither callback may run.
        task.cancel(true);
        finish(task);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tagsGoToTheTagCallback() throws Exception {
        String tagged = "http://127.0.0.1/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String broken = "http://127.0.0.1/broken.mp3";
        // Registered through a DataSource so that setting this URL on the retriever throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new RuntimeException());
        List<TrackMetadata> tags = new ArrayList<>();

        run(new RemoteTrackInfoTask(tags::add), tagged);
        // No metadata is registered for this URL, so it gives a TrackMetadata with null fields.
        run(new RemoteTrackInfoTask(tags::add), "http://127.0.0.1/untagged.mp3");
        // The thrown exception reaches the callback as null.
        run(new RemoteTrackInfoTask(tags::add), broken);

        assertEquals(3, tags.size());
        assertEquals("Artist", tags.get(0).artist);
        assertEquals("Album", tags.get(0).album);
        assertEquals("1999", tags.get(0).year);
        assertNull(tags.get(1).artist);
        assertNull(tags.get(1).album);
        assertNull(tags.get(1).year);
        assertNull(tags.get(2));
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws InterruptedException {
        task.execute(params);
        finish(task);
    }

    /** AsyncTask works on a real thread and posts its result to the paused main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // At most 1000 rounds of 5 ms, about five seconds; each round runs what the worker posted
        // to the main looper, and the assert below fails if the task never finished.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
