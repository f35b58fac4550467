/*
 * An IntentService worker handles one request at a time. onHandleIntent checks the extras and maps
 * the type to a directory with getDirectory. It then opens a stream from an HTTP link, a bundled
 * asset or a local file and hands it to store, which writes the bytes and inserts the MediaStore
 * row. That row's uri becomes the default sound. Every failure, from bad extras to an IOException
 * or RuntimeException, ends in broadcastError, and finally releases whatever stream or connection
 * was opened.
 */
package com.torneTo.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound into the public Ringtones, Notifications or Alarms directory, records it
 * in MediaStore and makes it the default sound of that RingtoneManager type (1, 2 or 4). Ends with
 * a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers must put the request under these exact extra names; the two broadcast actions below
     * are what local receivers filter on.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.torneTo.myapp.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.torneTo.myapp.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.torneTo.myapp.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.torneTo.myapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread IntentService creates; queued requests run on it one
        // after another.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service restarted by the system may be handed a null intent; there is then nothing to
        // do.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A default of -1 matches none of the three RingtoneManager types, so a missing extra
        // makes getDirectory return null and the request is rejected as invalid.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = getDirectory(type);
        // All checks run before anything is opened, so this early return needs no cleanup.
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        // Declared outside the try so finally can release whichever one the chosen branch opened;
        // each stays null when unused.
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            String name;
            String mimeType = null;
            if (item.isLink()) {
                // A url whose connection is not an HttpURLConnection makes this cast throw, and
                // the RuntimeException catch reports it.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // getResponseCode sends the request; any status but 200, a 404 or a 500 alike,
                // becomes an IOException whose message names the code and url.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                mimeType = connection.getContentType();
                // The name is the url's last path segment, given an extension from the server's
                // content type when it has none.
                name = URLUtil.guessFileName(item.uri, null, mimeType);
                in = connection.getInputStream();
            } else if (item.isAsset()) {
                // The folder is prepended only when set, as the screen does when opening assets.
                String assetPath = item.uri;
                if (folder != null && folder.length() > 0) {
                    assetPath = folder + "/" + assetPath;
                }
                // The name comes from the uri alone, so folder sounds and uri bell.ogg open
                // sounds/bell.ogg yet store the file as bell.ogg.
                name = new File(item.uri).getName();
                in = getAssets().open(assetPath);
            } else {
                // A local file, given as a path or a file:// uri.
                File source = new File(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
                name = source.getName();
                in = new FileInputStream(source);
            }
            // The type the platform gives the file name wins, as the media store checks against it;
            // a server's type is kept for a name without a known extension.
            String nameType = URLConnection.guessContentTypeFromName(name);
            // When the name's extension is known, its type replaces the server's; a null guess
            // keeps the server type. For assets and local files mimeType is still null here, so
            // the guess is used even when it is null.
            if (nameType != null || mimeType == null) {
                mimeType = nameType;
            }

            // store throws instead of returning null, so the default is switched only once the
            // file and its row both exist.
            Uri soundUri = store(in, name, mimeType, directory, item, type);
            // A RuntimeException here, such as a SecurityException, skips the success broadcast
            // and goes to the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Some exceptions carry no message; toString then gives at least the class name.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Closed here because copy closes only the output side.
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The Environment directory name serves as a public directory before API 29 and as
     * RELATIVE_PATH from API 29; any other type, TYPE_ALL included, gives null.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Writes the sound into the shared directory and records it in MediaStore. From API 29 the
     * media store places the file itself (a _data path may no longer be written); before that the
     * file is copied into the public directory and its path recorded.
     */
    private Uri store(InputStream in, String name, String mimeType, String directory, AudioItem item, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // A missing or empty track title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only one of the three flags is true, because getDirectory already limited type to these
        // three values.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The insert creates the row and its file first; the bytes follow through
            // openOutputStream on the returned uri.
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri != null) {
                // When insert gave null nothing is copied, and the check below reports the
                // refusal.
                copy(in, resolver.openOutputStream(soundUri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // isDirectory is tested first, because mkdirs returns false for a directory that
            // already exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir.getAbsolutePath());
            }
            // A file of the same name already in the directory is overwritten by the
            // FileOutputStream.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The DATA column tells the media store where the already written file lies; the table
            // uri is derived from that path.
            soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Both API branches end here, so a null insert becomes an IOException and thus an error
        // broadcast.
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return soundUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null; this turns that into an IOException before anything is
        // read.
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // only count bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even after a failed read or write; the input stays open for the
            // caller's finally.
            out.close();
        }
    }

    /**
     * in is null when a branch failed before opening it, and a failed close must not replace the
     * outcome already broadcast.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to read
            }
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        // An intent with this category matches only a filter that lists it too.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torneTo.myapp.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
