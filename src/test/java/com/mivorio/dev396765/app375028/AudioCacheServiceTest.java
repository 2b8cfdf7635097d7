/*
 * Checks how remote audio is downloaded, kept, answered from the cache, deleted and saved, against
 * a local HttpServer on a free port. For any path the server sends 20000 zero bytes as audio/mpeg,
 * except three: /page.mp3 gets HTML, /fail.mp3 gets status 500, and /slow.mp3 is held until a
 * latch opens. setUp registers two cache files, gets the service from AppHost, and records every
 * cache broadcast by its bare action name. It then selects audio_cache.dat and clears what that
 * produced. Each test makes a request, pumps the host, then checks the item state, the files on
 * disk and the recorded broadcasts.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads for offline play through AudioCacheService, FileDownloader and the cache file services,
 * against a local test server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of each cache broadcast action; the receiver strips it so entries are recorded as
     * bare names such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.mivorio.dev396765.app375028.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Opens once the server has received the /slow.mp3 request, so the test knows a download is in
     * flight before it cancels.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Held shut until the test releases it, which keeps the /slow.mp3 response from starting.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.mp3")) {
                slowRequested.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never releases the latch still gets
                    // a response rather than a hung handler thread.
                    slowReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            boolean html = path.equals("/page.mp3");
            // 20000 zero bytes is the file length the first test expects on disk after a download.
            byte[] body = html ? "<html><body>Not here</body></html>".getBytes("UTF-8") : new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body is sent with its exact length in every case; only the status differs, so
            // /fail.mp3 still delivers bytes but with 500.
            exchange.sendResponseHeaders(path.equals("/fail.mp3") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The registry of caches and the broadcast manager are static, so they outlive a test (a process
        // starts with neither); the services of earlier tests would still receive.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other.dat", null);
        host = new AppHost();
        cache = host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach the list; any other broadcast from the service is ignored
        // by the filter.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent's categories must all be listed in the filter, so broadcasts carrying the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        // Selecting the cache and pumping can broadcast on its own; clearing afterwards leaves
        // each test only the events its own calls caused.
        cache.setCurrentCache("audio_cache.dat");
        host.pump();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadIsKeptAnsweredFromCacheAndDeleted() throws Exception {
        String url = base + "/song.mp3";
        // The call only accepts the request; the download itself runs when the host is pumped.
        assertTrue(cache.downloadFile(url));
        host.pump();
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(cache.getFilePath(item.fileName));
        assertEquals(20000, file.length());
        assertTrue(broadcasts.contains("DOWNLOADED"));

        broadcasts.clear();
        // A second request for a URL already stored is answered from the cache: ALREADY_IN_CACHE,
        // no DOWNLOADED, and the service leaves the foreground.
        assertTrue(cache.downloadFile(url));
        host.pump();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting removes both the file on disk and the stored entry.
        assertTrue(cache.deleteCacheFile(url));
        host.pump();
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isStored(url));
    }

    @Test
    public void cancelledDownloadEndsCancelledWithNoFileAndTheQueuedOneStillRuns() throws Exception {
        String url = base + "/slow.mp3";
        String song = base + "/song.mp3";
        // Each request starts FileDownloader; getNextStartedService hands back those start intents
        // in the order they were made.
        cache.downloadFile(url);
        cache.downloadFile(song);
        // Run the downloader by hand: pumping would wait for the download, which the server holds.
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Blocks until the server holds the slow request, so the cancel below arrives
        // mid-transfer.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(url);
        // cancelDownload started a third intent; it is delivered while the slow response is still
        // held.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // Releasing the held response lets the transfer end so the downloader can see the cancel
        // and go on to the queued song.
        slowReleased.countDown();
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isStored(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(song).state);
        // Only the song's file is in the directory: the cancelled download leaves no partial file.
        assertEquals(1, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void htmlAnswerOrServerErrorEndsInError() throws Exception {
        // /page.mp3 answers 200 with text/html, so its error comes from the content type;
        // /fail.mp3 fails on the 500 status.
        for (String name : new String[] {"/page.mp3", "/fail.mp3"}) {
            String url = base + name;
            cache.downloadFile(url);
            host.pump();
            assertEquals(name, CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(name, cache.isStored(url));
        }
        // Neither failed download leaves a file behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cacheSurvivesSaveAndLoad() throws Exception {
        String url = base + "/song.mp3";
        cache.downloadFile(url);
        host.pump();
        // A finished download writes the cache file, which the reload below depends on.
        assertTrue(broadcasts.contains("SAVED"));
        String fileName = cache.getItemFileName(url);
        // As in a new process: the file is no longer registered, so switching back to it loads it.
        cache.setCurrentCache("other.dat");
        host.pump();
        // With the name mapped to null again, switching to it cannot reuse the map in memory and
        // has to read what was saved.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.setCurrentCache("audio_cache.dat");
        host.pump();
        assertTrue(broadcasts.contains("LOADED"));
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The same file name shows the entry came from the saved file and not from a new download.
        assertEquals(fileName, item.fileName);
    }
}
