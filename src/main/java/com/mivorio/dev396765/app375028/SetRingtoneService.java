/*
 * onHandleIntent reads the item, asset folder and ringtone type from extras and rejects live
 * streams. It copies the audio into the matching public folder and replaces any media-store row
 * for that path. It then makes the new row the default for the type and checks that the default
 * really changed. Every outcome ends in one report call, which sends a broadcast and a toast. A
 * failure anywhere in the try block becomes the failure report instead of escaping the service.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (asset, cached
 * copy or download) to the external storage folder of that kind, adds it to the media store and
 * sets it as the default. Reports by local broadcast and tells the user the outcome in a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the intent extra keys and the two broadcast actions, so senders and receivers
     * must use the same string.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app375028.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to TYPE_RINGTONE when the extra is absent, which also selects the Ringtones
        // folder and the ringtone success string.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item.type.isLiveStream()) {
            report(false, getString(R.string.ringtone_not_set_live_stream));
            return;
        }
        try {
            File file = copy(item, folder, type);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removes any earlier row for the same file path, so the insert below does not leave
            // two entries for one file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension, and a name the guess does not
            // recognise is stored as audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of these flags is true for the three known types; for example,
            // TYPE_NOTIFICATION sets only IS_NOTIFICATION.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(table, values);
            // A null insert result is turned into an IOException, so the catch below reports
            // failure.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // Setting the default is followed by reading it back. A default that did not take
            // throws and is reported as failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // RingtoneManager ignores a file it cannot read back; only a default that took counts.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The default did not change to " + uri);
            }
            // The success message is chosen by type, with anything other than alarm or
            // notification treated as a ringtone, and the item title is filled into it.
            report(true, getString(type == RingtoneManager.TYPE_ALARM ? R.string.ringtone_set_alarm
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.ringtone_set_notification
                    : R.string.ringtone_set_ringtone, item.title));
        } catch (IOException | RuntimeException e) {
            report(false, getString(R.string.ringtone_not_set, item.title));
        }
    }

    /**
     * Picks the alarms, notifications or ringtones public directory by type and names the copy
     * after the last path segment of the item's URI. For example, a URI ending in /tones/bell.mp3
     * becomes bell.mp3. A file of the same name is overwritten. A URI with no path segment, or a
     * directory that cannot be created, throws IOException.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No place for " + item.uri + " in " + dir);
        }
        File file = new File(dir, name);
        // Try-with-resources closes both streams, including when a read or write throws.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Source order: an asset under folder/uri, then the AudioService cached copy if one exists,
     * and only then a network download. The download uses a 30-second connect timeout and a
     * 60-second read timeout.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        String cached = AudioService.getCachedPath(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection.getInputStream();
    }

    /**
     * Sends the local broadcast PREFIX + RINGTONE_SET or PREFIX + ERROR with the default category.
     * The toast is posted to the main looper because onHandleIntent runs on the IntentService
     * worker thread.
     */
    private void report(boolean success, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
