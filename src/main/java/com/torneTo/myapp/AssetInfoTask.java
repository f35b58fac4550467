/*
 * Reads metadata in BlinkTask's background step. The retriever reads only this asset's bytes, and
 * a RuntimeException from it gives null, with its text kept in noMetadata.
 */
package com.torneTo.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's metadata; the descriptor is closed afterwards.
 */
final class AssetInfoTask extends BlinkTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the packaged file, so the start offset and length
            // limit the read to this one asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            noMetadata = e.toString();
            return null;
        } finally {
            // This runs after success and failure alike, and close errors are dropped so they
            // cannot replace the result.
            release(retriever);
            try {
                fd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
