/*
 * Downloads a file through HttpDownloader on the IntentService worker thread and reports each
 * stage through local broadcasts: DOWNLOADING, then PROGRESS during the transfer, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request extras. startDownload then resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * DownloadProgressListener. A CANCEL intent acts on the main thread in onStartCommand, which sets
 * volatile flags that the worker and the listener read. Every broadcast copies the request's
 * extras so receivers can match it to their request.
 */
package com.torneTo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI of the request the worker is running, read on the main thread to decide whether a cancel
     * targets it.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the running request, 0 when the extra is absent.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked by the worker once the download
     * returns.
     */
    private volatile boolean cancelled;
    /** Set when a cancel request broadcasts CANCELLED, so the worker does not repeat it. */
    private volatile boolean cancelBroadcast;

    /**
     * Listener of the running download, replaced for each request and null until the first one
     * starts, hence the null checks.
     */
    DownloadProgressListener progressListener;

    /**
     * Assigned in onCreate, so no broadcast can be sent before that.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so the worker treats the transfer as cancelled
        // during teardown.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.sampledev.myapp.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.sampledev.myapp.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must not
                // be older, e.g. a cancel stamped 100 against a running 200 gives 100 >= 200,
                // false, and is ignored, while 200 or 300 matches.
                boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running; one with a URI must name the
                // current request, and an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    // Set before cancelled, so a worker that sees cancelled also sees this.
                    cancelBroadcast = true;
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running request's URI rather than the cancel's, while the copied
                    // extras come from the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The super call queues even a cancel intent for onHandleIntent, which is why that method
        // returns early on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has acted in onStartCommand; IntentService queues it here too.
        if ("com.sampledev.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields before the download starts so cancels that arrive meanwhile can be
        // matched against them.
        fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.sampledev.myapp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.sampledev.myapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.sampledev.myapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sampledev.myapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so a request without this extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra("com.sampledev.myapp.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File toFile = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a cancelled download reports CANCELLED even if a file was
            // returned; a cancel request has reported it already.
            if (cancelled) {
                if (!cancelBroadcast) broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                // downloaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());

                // Put after the copied extras, so these values replace any same-named ones from
                // the request.
                broadcastIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", toFile.getAbsolutePath());

                // send updates to anyone who is listening
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when the URI or the path is missing; fromUri may itself be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File startDownload(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwriteExisting, final Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; any other path is used as
        // given.
        if (toFile.isDirectory()) {
            String toFilename = URLUtil.guessFileName(fromUri, null, null);
            if (toFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, toFilename);
        }

        // With overwrite off, an existing file is returned without network work, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwriteExisting && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // Where acquire is unsupported, the stack trace is printed and the download
                    // goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            String toPathString = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", toPathString);

            // send updates to anyone who is listening
            broadcastManager.sendBroadcast(broadcastIntent);

            // Stored in the field before downloading so a cancel or onDestroy can flag this
            // listener; it gets its own copy of the request intent.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Checked with isHeld because the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.myapp.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
        // send updates to anyone who is listening
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.myapp.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.sampledev.myapp.extra.ERROR_MESSAGE", errorMessage);
        // send updates to anyone who is listening
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the cancelled flag back on
     * each progress call.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        /**
         * Written from the main thread or onDestroy and read on the worker thread during the
         * transfer.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * With 100 MiB total, 5% is 5,242,880 bytes and is used; with 10 MiB it is 524,288, so the
         * 2,097,152 floor applies, as it does while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // Once cancelled, no further PROGRESS is sent, but the flag is still returned to the
            // caller.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.sampledev.myapp.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());

                broadcastIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.sampledev.myapp.extra.PROGRESS_BYTES", bytesReceived);
                broadcastIntent.putExtra("com.sampledev.myapp.extra.TOTAL_BYTES", totalBytes);

                // send updates to anyone who is listening
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
