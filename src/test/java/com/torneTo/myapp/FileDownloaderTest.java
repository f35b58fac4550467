/*
 * Runs FileDownloader against its own local server and checks the broadcasts it sends and the file
 * it leaves in the cache directory. Each test gets a fresh AppHost whose receiver turns every
 * broadcast into the last word of its action, plus the error message when one is attached.
 * download and cancel build the start and cancel intents, which the downloader matches by source
 * URI and timestamp. Tests start them either through the application or by calling onStartCommand
 * on a service they built, then drain the loopers before asserting.
 */
package com.torneTo.myapp;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every action and extra name the downloader reads or broadcasts.
     */
    static final String P = "com.sampledev.myapp.";
    private static Object server;
    private static String base;
    private AppHost host;
    private File dir;
    private final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Its own stand-in server on a free port, so other runs on 8765 cannot interfere.
        server = Class.forName("ShoutcastStub").getMethod("start", int.class).invoke(null, 0);
        // The server object is reached only by reflection, so the port it chose is read from its
        // port field.
        base = "http://localhost:" + ReflectionHelpers.getField(server, "port") + "/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }

    @Before
    public void setUp() {
        host = new AppHost();
        dir = host.app.getCacheDir();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // E.g. an action ending ".ERROR" with a message becomes "ERROR <message>", and one
                // ending ".PROGRESS" becomes "PROGRESS".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (error != null ? " " + error : ""));
            }
        }, filter);
    }

    private Intent download(String path, long timestamp) {
        // Every download writes to the same out.wav, so a test can check that the directory holds
        // nothing else.
        return new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + path)
                .putExtra(P + "extra.TO_PATH", new File(dir, "out.wav").getPath())
                .putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    private Intent cancel(String path, long timestamp) {
        // A cancel names a URI and a timestamp; the test below shows which pairs stop the running
        // download.
        return new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + path)
                .putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsTheFileWithDownloadingProgressAndDownloaded() throws Exception {
        host.app.startService(download("episode1.wav", 0));
        host.run();
        assertEquals("DOWNLOADING", heard.get(0));
        assertTrue(heard.contains("PROGRESS"));
        assertEquals("DOWNLOADED", heard.get(heard.size() - 1));
        // The served file must match the app's sample asset byte for byte, and the cache must keep
        // only the finished file.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/sample.wav")),
                Files.readAllBytes(new File(dir, "out.wav").toPath()));
        assertArrayEquals(new String[]{"out.wav"}, dir.list());
    }

    @Test
    public void cancelMatchesTheUriAndANewerOrEqualTimestamp() {
        // Built directly so its onStartCommand can be called with chosen start ids while the
        // download runs.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download("stream", 200), 0, 1);
        // Waits until the transfer is under way, so the cancels below meet a running download.
        host.runUntil(() -> heard.contains("PROGRESS"));
        // A different URI, and then the same URI with an older timestamp (150 against 200), must
        // both be ignored.
        downloader.onStartCommand(cancel("episode1.wav", 250), 0, 2);
        downloader.onStartCommand(cancel("stream", 150), 0, 3);
        host.run();
        assertFalse(heard.contains("CANCELLED"));

        downloader.onStartCommand(cancel("stream", 200), 0, 4);
        // The cancel is queued on the service's worker looper, read from IntentService's private
        // field, so that looper is idled explicitly.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.run();
        assertEquals("CANCELLED", heard.get(heard.size() - 1));
        assertFalse(heard.contains("DOWNLOADED") || heard.stream().anyMatch(h -> h.startsWith("ERROR")));
        // The partial out.wav is removed after the cancel.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void missingParametersAnswerError() {
        Intent intent = download("episode1.wav", 0);
        intent.removeExtra(P + "extra.TO_PATH");
        host.app.startService(intent);
        host.run();
        // Without TO_PATH the only broadcast is the error; no DOWNLOADING comes before it.
        assertEquals(singletonList("ERROR " + host.app.getString(R.string.error_invalid_parameters)), heard);
    }
}
