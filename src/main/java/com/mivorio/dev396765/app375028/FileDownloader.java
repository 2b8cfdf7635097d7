package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IntentService} for downloading files and broadcasting their status.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev396765.app375028";

    /** Action to broadcast when a file is being downloaded. */
    private static final String ACTION_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    /** Action to broadcast when a file is downloaded. */
    private static final String ACTION_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    /** Action to broadcast when there is an error. */
    private static final String ACTION_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
    /** Action to broadcast when downloading is cancelled. */
    private static final String ACTION_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    /** Action to broadcast when the progress of a download has been updated. */
    private static final String ACTION_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";

    /** Action to cancel download. */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    /** Key for the download URI. */
    private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    /** Key for the request timestamp. */
    private static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    /** Key for the destination path. */
    private static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    /** Key for the HTTP {@code Accept} header. */
    private static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    /** Key for unacceptable MIME types. */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    /** Key for whether to overwrite (or skip download if file exists). Default is {@code true}. */
    private static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    /** Key for the number of bytes downloaded so far. */
    private static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    /** Key for the total length of the downloaded file. */
    private static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
    /** Key for the error message. */
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    private volatile String downloadUri;
    ProgressBroadcaster progress;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the data at a location to a local file and returns its {@link File File} reference.
     *
     * @param fromUri the URI from which to download the file
     * @param toPath the local path where the file is to be saved
     * @param acceptHeader the value for the {@code Accept} HTTP header
     * @param acceptAny MIME types that are not accepted for this download; ignored if {@code null}
     * @param overwrite whether to overwrite if the destination file exists
     * @param originalIntent the original intent used to start this service
     * @return the {@link File File} reference of the downloaded file (may be {@code null} if there
     * was an error)
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> acceptAny, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destinationFile = new File(toPath);
        // A directory destination gets a file name guessed from the URI, for example
        // ".../song.mp3" saved under toPath gives toPath/song.mp3.
        if (destinationFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, guessedFilename);
        }
        // When overwriting is off, an existing file counts as a finished download and no request
        // is made.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }
        final Context context = getApplicationContext();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so one release in finally frees it however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Listeners get the resolved absolute file path, which differs from toPath when a name
            // was guessed.
            String downloadingFilename = destinationFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadingFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The broadcaster gets a copy of the start intent, so later changes to that intent do
            // not show up in progress broadcasts.
            progress = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // 30 s connect timeout and 60 s read timeout, in milliseconds.
            final HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null,
                    30000, 60000);
            // A null connection skips the copy but still returns the destination file, and it is
            // reported as downloaded.
            if (connection != null) {
                if (acceptAny != null && HttpUtils.isUnacceptableContentType(connection, acceptAny)) {
                    // Thrown as an IOException so it ends in the catch below and goes out as an
                    // error broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.download(connection, destinationFile, progress);
            }
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The lock is released on every path, including the early returns and exceptions
            // thrown after acquire.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A service destroyed mid-download stops the running copy through the same flags as an
        // explicit cancel.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These fields are volatile because onStartCommand reads them on the main thread while
        // this worker thread writes them.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        cancelled = false;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUri == null || toPath == null) {
            sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // A cancel takes priority over success, so a download that was stopped partway is never
        // reported as downloaded.
        if (cancelled) {
            sendCancelled(downloadUri, intent);
        } else if (downloadedFile != null) {
            String fromUri = downloadUri;
            String toAbsolutePath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toAbsolutePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are handled here on the calling thread, not queued, because the worker
        // thread is busy with the current download until it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of zero means "unknown" on either side and always cancels; otherwise
                // a cancel only applies to a request started at or before the cancel was issued.
                boolean cancelNow = intentTimestamp == 0
                        || timestamp == 0
                        || intentTimestamp >= timestamp;
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the download in progress.
                if (uri == null
                        || (uri.length() > 0
                        && uri.equals(downloadUri)
                        && cancelNow)) {
                    // Both flags are set: the service flag picks the cancelled broadcast after
                    // downloadFile returns, and the broadcaster flag makes onProgress report
                    // cancellation to the copy loop.
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    sendCancelled(downloadUri, intent);
                }
            }
        }
        // Every intent, cancel ones included, still goes to the queue; onHandleIntent passes over
        // cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Broadcasts the progress. */
    final class ProgressBroadcaster implements HttpUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // A progress broadcast goes out about every 5% of the total, but never more often than
            // every 2 MB; for example 100 MB gives 5 MB chunks and 10 MB gives 2 MB.
            return Math.max((int) (0.05 * (double) totalBytes), 2 * 1024 * 1024); // minimum of 2 MB chunks
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent originalIntent = this.originalIntent;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
