package com.torneTo.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's information in the background and reports it on the main thread: a result
 * goes to onInfoReady, none to onNoMetadata with the reason. A cancelled task reports nothing.
 */
abstract class BlinkTask<P> extends AsyncTask<P, Void, StreamInfo> {
    interface InfoTaskCallback {
        void onInfoReady(StreamInfo info);

        void onNoMetadata(String reason);
    }

    private final InfoTaskCallback callback;
    /** Set by doInBackground when it returns null: the page or reason there is no information. */
    volatile String noMetadata;

    BlinkTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onInfoReady(info);
        } else {
            callback.onNoMetadata(noMetadata);
        }
    }

    /** Title and bitrate of the retriever's source, or null (with noMetadata set) when it has neither. */
    StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            noMetadata = "no metadata";
            return null;
        }
        int kbps = 0;
        try {
            kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        } catch (NumberFormatException e) {
            kbps = 0;
        }
        return new StreamInfo(0, 0, 0, 0, 0, kbps, title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
