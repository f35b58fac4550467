package com.torneTo.myapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body goes to "<file>.tmp" first and is renamed when complete, so
 * the target never holds a partial download.
 */
final class HttpDownloader {

    interface ProgressCallback {
        /** The most bytes read per step. */
        int getBufferSize();

        /** The response's length, or -1 when the server does not give one. */
        void setTotalBytes(long total);

        /** Called after each read with the bytes received so far; returning true cancels. */
        boolean onProgress(long bytesReceived);
    }

    private HttpDownloader() {
    }

    /**
     * Throws on a response other than 200, on a Content-Type listed in unacceptableMimeTypes and
     * on any read or write failure. A cancel from the callback deletes the partial file and
     * returns normally without creating the target.
     */
    static void download(String uri, File to, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The MIME type without parameters such as "; charset=utf-8".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            callback.setTotalBytes(connection.getContentLength());

            File temp = new File(to.getPath() + ".tmp");
            boolean cancelled = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long received = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    cancelled = callback.onProgress(received);
                }
                complete = !cancelled;
            } finally {
                // The input stream is closed by disconnect below.
                out.close();
                if (!complete) {
                    temp.delete();
                }
            }
            if (complete) {
                if (to.exists() && !to.delete() || !temp.renameTo(to)) {
                    temp.delete();
                    throw new IOException("Unable to write " + to.getPath());
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
