package com.mivorio.dev396765.app375028;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page of a live stream: http://host:port/7.html of the stream's server, whose
 * body is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * The listener gets the TrackInfo; when that fails it gets onError(streamUrl, code) and then
 * TrackInfo.empty(). Codes: -1 = a page came but its body is not those seven values (short or garbled),
 * -2 = no page came (bad URL, no connection, read error), -3 = the server answered with an HTTP error.
 * Stations remember the URL for -1 and -3, where asking that server again would give the same answer.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackLoader.LoadListener listener;
    private String url;
    private int error;

    StreamInfoTask(TrackLoader.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is used; the page is fetched from its protocol, host and port,
        // whatever path the stream URL has.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the page only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as an HTTP error (-3), and the body is not
                // read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -3;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on every path, also when getResponseCode or the read throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return null;
        }
        // Tags are matched in any case, but the values are cut from the unlowered page, so the
        // title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start keeps a "</body>" before "<body>" from matching; a missing tag
        // leaves an empty array and so -1.
        int end = lower.indexOf("</body>", start);
        // start + 6 skips "<body>". Limit 7 keeps commas in the title: "1,1,5,100,3,128,A, B"
        // gives the title "A, B".
        String[] values = start < 0 || end < 0 ? new String[0] : page.substring(start + 6, end).split(",", 7);
        try {
            if (values.length == 7) {
                return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
            }
        } catch (NumberFormatException e) {
            // falls through to -1
        }
        // Reached on a wrong value count or a non-number among the first six values.
        error = -1;
        return null;
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // null means failure: onError comes first, then onLoaded with empty(), so onLoaded is
        // called either way.
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo.empty();
        }
        listener.onLoaded(info);
    }
}
