package com.mivorio.dev396765.app375028;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads for FileDownloader.
 */
public final class HttpUtils {
    /** Told the size and the progress of a download. */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Bytes copied so far; returns true when the download is to stop. */
        boolean onProgress(long progressBytes);

        /** Length the server announced, -1 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens an HTTP(S) connection with the given Accept header and, when not null, User-Agent header.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the answer's media type is one of types; "text/html; charset=utf-8" counts as "text/html".
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        return types.contains((end < 0 ? type : type.substring(0, end)).trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the answer's body into destination, reporting progress every chunk and at the end. An
     * error answer throws; a failed or stopped copy leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File destination, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        try {
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(destination);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                complete = !listener.onProgress(bytes);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                destination.delete();
            }
        }
    }
}
