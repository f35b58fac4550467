/*
 * Stand-in for a Shoutcast (v1) radio server, so the app's live stream and playlist file tracks
 * have something to talk to on this machine. JDK only; run it with
 *     java stubs/server/ShoutcastStub.java [port]      (port 8765 by default)
 * from the project folder. It serves:
 *   /stream         an endless audio/wav stream of the sample sound, with icy-br and icy-name headers
 *   /7.html         the Shoutcast v1 status page, built from its own state: listeners of /stream
 *                   connected now, status 1, peak, max, unique listeners, bitrate, the song title
 *   /playlist.m3u   an M3U file listing /episode1.wav and /episode2.wav with #EXTINF titles
 *   /playlist.pls   the same entries as a PLS file
 *   /episode1.wav, /episode2.wav   the sample sound (audio/wav)
 *   /page.html      a plain HTML page
 *   anything else   404
 * The sound is src/main/assets/audio/sample.wav read relative to the working folder, or a generated
 * one-second tone when that file is absent. Tests use start(port) and stop().
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastStub {
    public static final int DEFAULT_PORT = 8765;
    static final String SAMPLE = "src/main/assets/audio/sample.wav";

    final int port;
    final String streamName = "Live Radio";
    volatile String songTitle = "Stand-in Artist - Sample Song";
    volatile int maxListeners = 32;
    // When false, /7.html answers 404 like a server without a status page.
    volatile boolean statusPage = true;
    final int bitrate;

    private final byte[] sound;
    private final int dataOffset;
    private final int byteRate;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ShoutcastStub stub = start(port);
        System.out.println("Shoutcast stand-in serving on http://localhost:" + stub.port + "/ ("
                + stub.bitrate + " kbps)");
    }

    public static ShoutcastStub start(int port) throws IOException {
        return new ShoutcastStub(port);
    }

    private ShoutcastStub(int port) throws IOException {
        Path sample = Paths.get(SAMPLE);
        sound = Files.isRegularFile(sample) ? Files.readAllBytes(sample) : tone();
        dataOffset = dataOffset(sound);
        byteRate = ByteBuffer.wrap(sound, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        bitrate = byteRate * 8 / 1000;

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.port = server.getAddress().getPort();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/stream":
                    stream(exchange);
                    break;
                case "/7.html":
                    if (statusPage) {
                        send(exchange, 200, "text/html", statusHtml());
                    } else {
                        send(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
                    }
                    break;
                case "/playlist.m3u":
                    send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                            + "#EXTINF:-1,Episode 1\n" + url("/episode1.wav") + "\n"
                            + "#EXTINF:-1,Episode 2\n" + url("/episode2.wav") + "\n");
                    break;
                case "/playlist.pls":
                    send(exchange, 200, "audio/x-scpls", "[playlist]\n"
                            + "File1=" + url("/episode1.wav") + "\nTitle1=Episode 1\nLength1=-1\n"
                            + "File2=" + url("/episode2.wav") + "\nTitle2=Episode 2\nLength2=-1\n"
                            + "NumberOfEntries=2\nVersion=2\n");
                    break;
                case "/episode1.wav":
                case "/episode2.wav":
                    send(exchange, 200, "audio/wav", sound);
                    break;
                case "/page.html":
                    send(exchange, 200, "text/html", "<html><head><title>Page</title></head>"
                            + "<body><p>A web page, not audio.</p></body></html>");
                    break;
                default:
                    send(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    /** CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE, as a v1 server writes them. */
    synchronized String statusHtml() {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    /** Sends the header with an open-ended data size, then the samples over and over at their rate. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", streamName);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = java.util.Arrays.copyOf(sound, dataOffset);
            ByteBuffer sizes = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            sizes.putInt(4, 0x7fffffff);
            sizes.putInt(dataOffset - 4, 0x7fffffff - dataOffset);
            out.write(header);
            int chunk = Math.max(1, byteRate / 10);
            int pos = dataOffset;
            while (running) {
                int n = Math.min(chunk, sound.length - pos);
                out.write(sound, pos, n);
                out.flush();
                pos += n;
                if (pos >= sound.length) {
                    pos = dataOffset;
                }
                Thread.sleep(100L * n / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String url(String path) {
        return "http://localhost:" + port + path;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Offset of the first sample: just past the "data" chunk's id and size. */
    private static int dataOffset(byte[] wav) {
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int size = ByteBuffer.wrap(wav, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (wav[pos] == 'd' && wav[pos + 1] == 'a' && wav[pos + 2] == 't' && wav[pos + 3] == 'a') {
                return pos + 8;
            }
            pos += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("no data chunk in the WAV sound");
    }

    /** One second of a 440 Hz tone, 8 kHz 16-bit mono. */
    private static byte[] tone() {
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        wav.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
        wav.putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        return wav.array();
    }
}
