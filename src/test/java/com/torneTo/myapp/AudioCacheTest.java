/*
 * Robolectric tests drive the audio cache through the real screen and services, against an HTTP
 * server on port 8765 started once for the class. setUp clears the static state that would leak
 * between tests, builds a fresh AppHost, fetches the cache service and records each watched
 * broadcast in heard. Tests start intents or press context-menu groups and let host.run or
 * runUntil deliver the started services. They then check status sequences, broadcast extras, files
 * in the cache directory and foreground state. The last test works on AudioCacheMap alone.
 */
package com.torneTo.myapp;

import static com.torneTo.myapp.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Must match the port startServer opens; the episode, stream, missing.wav and page.html paths
     * are all served there.
     */
    static final String HOST = "http://localhost:8765/";
    static final String EP1 = HOST + "episode1.wav", EP2 = HOST + "episode2.wav", STREAM = HOST + "stream";
    /**
     * Action and extra names use this prefix, not the Java package.
     */
    static final String P = "com.sampledev.myapp.";
    private static AutoCloseable server;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio596909> controller;
    /**
     * Every watched broadcast in arrival order; statuses and lastHeard search it.
     */
    private final List<Intent> heard = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startStub(8765);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setUp() {
        // Set for each test so the cache sees writable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static: each test starts as a new process would.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // So are the broadcast receivers: services of earlier tests would answer too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created after both resets, so its services register with the new broadcast manager.
        host = new AppHost();
        // AppHost already created this instance when it made the cache bindable, so the screen
        // binds to this same object and tests can inspect it directly.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED")) {
            filter.addAction(P + name);
        }
        // Broadcasts carrying the default category match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** The screen as the app starts it; its playlist file expands to the two episodes. */
    private Audio596909 launch() {
        // setup takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(Audio596909.class).setup();
        // The playlist expands on another thread; once EP2 has a row, both episodes are listed.
        host.runUntil(() -> row(EP2) >= 0);
        return controller.get();
    }

    private int row(String uri) {
        // Read from the screen's private field; before it is set the row is -1.
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        return playlist == null ? -1 : playlist.indexOfUri(uri);
    }

    private void press(int group, String uri) {
        // The row index goes in as item id and the command as group id.
        RoboMenuItem item = new RoboMenuItem(row(uri));
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    private List<CacheItem.CacheStatus> statuses(String key) {
        List<CacheItem.CacheStatus> statuses = new ArrayList<>();
        for (Intent intent : heard) {
            // Only status changes for this key count, e.g. QUEUED, DOWNLOADING, DOWNLOADED for one
            // download.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(CacheItem.CacheStatus.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return statuses;
    }

    /** The extra of the last broadcast with this action, or null when none came. */
    private String lastHeard(String action, String extra) {
        String value = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + action)) {
                // String.valueOf turns a missing extra into the text "null", so only the absence
                // of any such broadcast gives null, which runUntil conditions rely on.
                value = String.valueOf(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return value;
    }

    private Intent cacheIntent(String action, String filename) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", filename);
    }

    @Test
    public void screenBindsTheCacheLoadsItAndReconcilesRowsWithTheFiles() throws Exception {
        // Capacity 8 and no delete listener; EP1 claims a file that is never created, EP2 one
        // written below.
        AudioCacheMap shared = new AudioCacheMap(8, null);
        shared.setFileName(EP1, "gone.wav");
        shared.setDownloaded(EP1, true);
        shared.setFileName(EP2, "here.wav");
        shared.setStatus(EP2, DOWNLOADED);
        // Saved under the name the screen loads at start.
        AudioCacheSaver.save(host.app, "audio_cache.dat", shared);
        // One byte is enough for EP2's file to count as present.
        File here = new File(CacheEnvironment.getCacheDirectory(), "here.wav");
        here.getParentFile().mkdirs();
        Files.write(here.toPath(), new byte[]{1});

        launch();
        // The screen binds both services AppHost made bindable.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        // Reconciling clears EP1's flag because gone.wav is absent, and keeps EP2's.
        host.runUntil(() -> !cache.getCacheItem(EP1).downloaded && cache.getCacheItem(EP2).downloaded);
        controller.stop();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void screenDownloadsAndPlaysFindsTheFileAgainResetsAndDeletesIt() {
        launch();
        // Group 11 queues a download of the row's uri.
        press(11, EP1);
        // The cache enters the foreground before any started service has run.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.run();
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses(EP1));
        File file = new File(cache.getCacheDirectory(), cache.getCacheItem(EP1).filePath);
        // More than 1000 bytes shows real content arrived rather than an empty file.
        assertTrue(file.length() > 1000);
        assertTrue(shadowOf(cache).isForegroundStopped() && shadowOf(cache).getNotificationShouldRemoved());
        // AUTOPLAY: the play intent went to the player.
        assertEquals(EP1, host.service(AudioService.class).getCurrentItem().uri);

        // Asking again for a file already present answers ALREADY_IN_CACHE with its path instead
        // of downloading.
        press(12, EP1);
        host.run();
        assertEquals(file.getPath(), lastHeard("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 18 resets the progress to 0 at once, without host.run.
        cache.setItemProgress(EP1, 5000);
        press(18, EP1);
        assertEquals(0, cache.getCacheItem(EP1).progress);

        // Group 19 deletes, finishing off the main thread, so the test waits for the DELETED
        // broadcast.
        press(19, EP1);
        host.runUntil(() -> lastHeard("AudioCache.broadcast.DELETED", "TO_PATH") != null);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(EP1).downloaded);
    }

    @Test
    public void cancelMissingFileAndWebPageEndAsCancelledOrError() {
        launch();
        // Live streams are never cached from the screen; the service takes any uri, and the endless
        // stream gives the cancel something to stop.
        cache.downloadFile(STREAM);
        // Built outside the host, so the test decides when each of its intents runs; the first one
        // starts the endless download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        host.runUntil(() -> statuses(STREAM).contains(DOWNLOADING));
        // Group 13 cancels while the stream is downloading.
        press(13, STREAM);
        // The cancel intent goes to the same downloader; idling its worker looper runs the work it
        // queued there, which the host would not do because it does not own this instance.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.run();
        assertEquals(CANCELLED, cache.getCacheItem(STREAM).state);
        // Cancelling leaves no partial file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.downloadFile(HOST + "missing.wav");
        host.run();
        // The server answers missing.wav with 404, and the error message carries the code.
        assertTrue(lastHeard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").contains("404"));
        assertEquals(HOST + "missing.wav", lastHeard("AudioCache.broadcast.ERROR", "FILE"));
        cache.downloadFile(HOST + "page.html");
        host.run();
        // A page served as text/html is refused by type and likewise leaves nothing on disk.
        assertTrue(lastHeard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertEquals(ERROR, cache.getCacheItem(HOST + "page.html").state);
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void saveCacheThenLoadCacheInANewProcessRestoresTheEntries() {
        cache.setCurrentCache("round.dat");
        cache.setItemFlag(EP1, true);
        cache.setItemProgress(EP1, 1234);
        cache.setItemStatus(EP1, READY);
        // A null FILENAME saves under the current cache name, as the SAVED broadcast shows.
        host.app.startService(cacheIntent("SAVE_CACHE", null));
        host.run();
        assertEquals("round.dat", lastHeard("AudioCache.broadcast.SAVED", "FILENAME"));

        // Destroying the service and running setUp again clears the statics as a new process
        // would; cache then refers to a fresh instance.
        cache.onDestroy();
        setUp();
        host.app.startService(cacheIntent("LOAD_CACHE", "round.dat"));
        host.run();
        cache.setCurrentCache("round.dat");
        // A second load of the name is not dropped as if the first were still in flight.
        host.app.startService(cacheIntent("LOAD_CACHE", null));
        host.run();
        assertEquals("round.dat", lastHeard("AudioCache.broadcast.LOADED", "FILENAME"));
        CacheItem item = cache.getCacheItem(EP1);
        // Flag, progress and state all survive the save and load.
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        assertEquals(READY, item.state);
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFileOnce() throws Exception {
        // The old file holds only EP2, as READY.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(EP2, READY);
        AudioCacheSaver.save(host.app, "old.dat", old);
        cache.setCurrentCache("mine.dat");
        cache.setItemStatus(EP1, QUEUED);
        host.run();

        cache.mergeAndDelete("old.dat");
        // Merging runs off the main thread; old.dat disappearing marks its end.
        host.runUntil(() -> !host.app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.isCached(EP1) && cache.isCached(EP2));
        assertEquals("old.dat", lastHeard("AudioCache.broadcast.LOADED", "FILENAME"));
        // With the file gone, a second merge starts no service at all.
        cache.mergeAndDelete("old.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        // The download is requested while other.dat is current and the current cache changes
        // before anything runs, so the result is recorded in other.dat, not in the live map.
        cache.setCurrentCache("other.dat");
        cache.downloadFile(EP2);
        cache.setCurrentCache("mine.dat");
        host.run();
        assertEquals(EP2, lastHeard("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertFalse(cache.isCached(EP2));
        CacheItem recorded = AudioCacheLoader.load(host.app, "other.dat").getItem(EP2);
        assertTrue(recorded.downloaded);
        assertTrue(new File(cache.getCacheDirectory(), recorded.filePath).exists());
    }

    @Test
    public void helperServicesAnswerCancelledOrErrorWhenTheyCannotWork() throws Exception {
        // Three requests that cannot do their work: a save for a name with no map, a load of a
        // four-byte file that is not a valid cache, and an update of a cache file that does not
        // exist.
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "none.dat"));
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), new byte[]{0, 0, 0, 9});
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad.dat"));
        host.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "gone.dat").putExtra(P + "extra.KEY", EP1)
                .putExtra(P + "extra.PATH", "/x/y.wav"));
        host.run();
        assertEquals("none.dat", lastHeard("AudioCacheSaver.broadcast.CANCELLED", "FILENAME"));
        assertEquals("bad.dat", lastHeard("AudioCacheLoader.broadcast.ERROR", "FILENAME"));
        assertEquals(EP1, lastHeard("AudioCacheUpdater.broadcast.CANCELLED", "KEY"));
    }

    @Test
    public void mapEvictsTheOldestTellsChangesMergesAndNamesFilesUniquely() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2; the delete listener and the status listener both append to told, so the list
        // shows their calls interleaved in order.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add("deleted " + key + " " + ok));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        map.setFileName("a", map.createFileName(HOST + "a.wav?x=1"));
        File fileA = new File(map.getFilePath("a"));
        Files.write(fileA.toPath(), new byte[]{1});
        // A second name for the same url differs once the first file exists; the query is dropped
        // from the name.
        assertNotEquals(fileA.getName(), map.createFileName(HOST + "a.wav?x=1"));
        assertTrue(fileA.getName().endsWith("_a.wav"));
        map.setStatus("a", QUEUED);
        // Setting the same status twice notifies only once.
        map.setStatus("a", QUEUED);
        map.setStatus("b", READY);
        // A third key in a map of capacity 2 evicts the oldest key, a, deleting its file before c
        // is reported.
        map.setStatus("c", READY);
        assertEquals(asList("a QUEUED", "b READY", "deleted a true", "c READY"), told);
        assertFalse(fileA.exists() || map.isCached("a"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("c", DOWNLOADED);
        other.setStatus("d", QUEUED);
        // Merging takes c's status from the other map and adds d; with capacity 2, the older b
        // drops out.
        map.merge(other);
        assertEquals(DOWNLOADED, map.getStatus("c"));
        assertEquals(QUEUED, map.getStatus("d"));
        assertFalse(map.isCached("b"));
    }
}
