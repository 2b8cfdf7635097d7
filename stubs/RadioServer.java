/*
 * Answers like a SHOUTcast server over the JDK HttpServer, with an endless paced silent MP3
 * stream, a status page built from listener counts kept under the listeners lock, tagged silent
 * MP3 files with byte ranges, and playlists naming /stream.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' SHOUTcast radio servers, for running the app without the outside servers.
 * Start: java stubs/RadioServer.java <port>
 *
 *   /stream             the live stream: an endless run of silent 128 kbps MP3 frames, sent in real time
 *   /7.html             SHOUTcast status page, from this server's state: listeners on /stream now, stream
 *                       status, peak, max, unique listener addresses, bitrate, the title playing now
 *   /files/NAME.mp3     an audio file to download or read tags from: ID3v2.3 tags (title NAME, artist,
 *                       album, year) and ten seconds of silent MP3 frames; byte ranges are served
 *   /playlist.pls       playlists listing the stream, with this server's address as the client named it
 *   /playlist.m3u
 */
public final class RadioServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String NAME = "Stub Radio";
    /** The stream "plays" these in turn, one a minute. */
    static final String[] TITLES = {"Stub Band - Morning Song", "Stub Band - Noon Song", "Stub Band - Evening Song"};
    static final long STARTED = System.currentTimeMillis();
    /** MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes, 26.1 ms of sound; all zero after the
     * header, which decodes as silence. */
    static final byte[] FRAME = new byte[417];

    static final Map<String, Integer> listeners = new HashMap<>();
    static int listenerCount;
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", RadioServer::stream);
        server.createContext("/7.html", RadioServer::status);
        server.createContext("/files/", RadioServer::file);
        server.createContext("/playlist.pls", exchange -> send(exchange, 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(exchange) + "\nTitle1=" + NAME
                        + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/playlist.m3u", exchange -> send(exchange, 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1," + NAME + "\n" + streamUrl(exchange) + "\n"));
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found\n"));
        server.start();
        System.out.println(NAME + " on port " + server.getAddress().getPort() + ": /stream /7.html /files/NAME.mp3"
                + " /playlist.pls /playlist.m3u");
    }

    static String streamUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/stream";
    }

    static String nowPlaying() {
        return TITLES[(int) ((System.currentTimeMillis() - STARTED) / 60000 % TITLES.length)];
    }

    static void status(HttpExchange exchange) throws IOException {
        String values;
        synchronized (listeners) {
            // The stream status is fixed at 1 here; a SHOUTcast server reports 0 there while no
            // source is connected.
            values = listenerCount + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + BITRATE + "," + nowPlaying();
        }
        send(exchange, 200, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + values + "</body></html>");
    }

    /** Sends silent frames paced at the bitrate until the listener goes. */
    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listenerCount >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            listenerCount++;
            peakListeners = Math.max(peakListeners, listenerCount);
            listeners.merge(address, 1, Integer::sum);
        }
        // Answers over HTTP and ignores any Icy-MetaData request header. A SHOUTcast server sends
        // title metadata inside the stream when a client asks for it, while here the title appears
        // only on the status page.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            long start = System.nanoTime();
            for (long frames = 0; ; frames++) {
                out.write(FRAME);
                if (frames % 10 == 9) {
                    out.flush();
                    long due = start + (frames + 1) * 26122449L;
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went
        } finally {
            synchronized (listeners) {
                listenerCount--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
        }
    }

    static void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".mp3") || path.length() <= "/files/.mp3".length()) {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        String title = path.substring("/files/".length(), path.length() - ".mp3".length());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] tags = id3(new String[][] {{"TIT2", title}, {"TPE1", "Stub Band"}, {"TALB", "Stub Sessions"},
                {"TYER", "2024"}});
        file.write(tags, 0, tags.length);
        for (int i = 0; i < 383; i++) {
            file.write(FRAME, 0, FRAME.length);
        }
        byte[] body = file.toByteArray();
        int from = 0;
        int to = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", 2);
            from = ends[0].isEmpty() ? body.length - Integer.parseInt(ends[1]) : Integer.parseInt(ends[0]);
            to = ends[0].isEmpty() || ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body, from, to - from + 1);
            }
        }
    }

    /** An ID3v2.3 tag holding the given text frames (ISO-8859-1). */
    static byte[] id3(String[][] frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] frame : frames) {
            byte[] text = frame[1].getBytes(StandardCharsets.ISO_8859_1);
            int size = text.length + 1;
            body.write(frame[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0},
                    0, 7);
            body.write(text, 0, text.length);
        }
        int size = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
                (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        tag.write(body.toByteArray(), 0, size);
        return tag.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
