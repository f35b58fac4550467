package com.torneTo.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast v1 status page, "/7.html" on the stream's host and port. Its body
 * holds CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE (the title may hold commas).
 */
final class MetadataTask extends BlinkTask<String> {
    /** Result codes passed to LoadListener.onResponse besides the HTTP status. */
    static final int NOT_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int SHORT_FIELD_LIST = -3;

    interface LoadListener {
        void onLoaded(StreamInfo info);

        void onResponse(String html, int code);
    }

    // Shoutcast v1 serves the status page only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 15000;

    private final LoadListener loadListener;
    private volatile String html;
    private volatile int code;

    MetadataTask(InfoTaskCallback callback) {
        this(callback, null);
    }

    MetadataTask(InfoTaskCallback callback, LoadListener loadListener) {
        super(callback);
        this.loadListener = loadListener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            code = connection.getResponseCode();
            html = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code != HttpURLConnection.HTTP_OK) {
                noMetadata = html.length() > 0 ? html : "HTTP " + code;
                return null;
            }
        } catch (IOException e) {
            code = UNREACHABLE;
            noMetadata = e.toString();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A page whose body does not start with a number is some other page, not a status page.
        String body = body(html);
        boolean statusPage = body != null && body.length() > 0 && Character.isDigit(body.charAt(0));
        StreamInfo info = statusPage ? parse(body) : null;
        if (info == null) {
            code = statusPage ? SHORT_FIELD_LIST : NOT_STATUS_PAGE;
            noMetadata = html;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (loadListener != null) {
            loadListener.onResponse(html, code);
            if (info != null) {
                loadListener.onLoaded(info);
            }
        }
        super.onPostExecute(info);
    }

    /** The text between <body> and </body>, or null when the page has none. */
    static String body(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        return start >= 0 && end > start ? html.substring(start + 6, end).trim() : null;
    }

    /** The seven fields of a status page body, or null when fewer or not numbers. */
    static StreamInfo parse(String body) {
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
