package com.torneTo.myapp;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the metadata of a track that is neither an asset nor a live stream: a file path, a
 * file:// uri or a link.
 */
final class LocalInfoTask extends BlinkTask<String> {
    LocalInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            noMetadata = e.toString();
            return null;
        } finally {
            release(retriever);
        }
    }
}
