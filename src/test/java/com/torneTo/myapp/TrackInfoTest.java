/*
 * Tests the track info command, context menu group 6, on Audio596909's playlist. Before each test
 * ShoutcastStub is started on port 8765, and after each test it is stopped. Each test launches the
 * activity, selects a row with request() and drives AppHost or the main looper until
 * showingTrackInfo is set. It then checks the dialog's title and which heading, line and text
 * sections are visible. ManagedDialogs sends showDialog, dismissDialog and removeDialog to the
 * framework's own Activity code, so dialogs are prepared and restored as on a device. The last
 * tests run MetadataTask against a throwaway JDK HttpServer to check how status pages are parsed
 * or rejected.
 */
package com.torneTo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info (context group 6) on the screen's playlist, which loads from the stand-in Shoutcast
 * server of stubs/: Sample Sound (asset), Live Radio (live stream), Episode 1, Episode 2 (links).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Managed dialogs as Android runs them: Robolectric's ShadowActivity prepares a dialog only
     * when creating it, removes one without dismissing it and keeps none across recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * direct = true makes reflector call Activity's own implementation rather than this shadow
         * again, which would recurse.
         */
        @ForType(value = Activity.class, direct = true)
        interface Framework {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form is routed to the two-argument framework method with null
            // arguments.
            reflector(Framework.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Expected multi-line dialog texts are built with the JVM's line separator and compared as is.
     */
    private static final String EOL = System.lineSeparator();
    private Object stub;
    private AppHost host;
    private ActivityController<Audio596909> controller;
    private Audio596909 activity;

    @Before
    public void setUp() throws Exception {
        // ShoutcastStub has no package, so code in this package cannot name its type and reaches
        // it by reflection. The class must be on the test classpath. The returned instance is what
        // stubField, setStatusPage and tearDown act on.
        stub = Class.forName("ShoutcastStub").getMethod("start", int.class).invoke(null, 8765);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the stub after every test frees port 8765 for the next test's start.
        stub.getClass().getMethod("stop").invoke(stub);
    }

    private void launch() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio596909.class).setup();
        activity = controller.get();
        host.run();
    }

    private void request(int index) {
        // The menu item's id is the playlist row index, and group 6 selects track info; the
        // activity must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Asks for a track's info and waits until the track info dialog shows. */
    private AlertDialog show(int index) {
        request(index);
        // The info may come from background work, so the host is run repeatedly until the dialog
        // flag is set.
        host.runUntil(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The sections shown, in layout order, each heading checked against its line and text. */
    private static String sections(Dialog dialog) {
        // Each index pairs a section name with its heading, line and text ids. All three views
        // must share one visibility or the test fails. If only the shoutcast and description
        // sections are visible, the result is "shoutcast,description".
        String[] names = {"artist", "album", "year", "shoutcast", "description"};
        int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            int visibility = dialog.findViewById(ids[i][0]).getVisibility();
            assertEquals(visibility, dialog.findViewById(ids[i][1]).getVisibility());
            assertEquals(visibility, dialog.findViewById(ids[i][2]).getVisibility());
            if (visibility == View.VISIBLE) {
                shown.append(shown.length() > 0 ? "," : "").append(names[i]);
            }
        }
        return shown.toString();
    }

    /**
     * Reads a non-public field of the stub by name, for example songTitle or maxListeners, to
     * build expected texts from its current state.
     */
    private Object stubField(String name) throws Exception {
        Field field = stub.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(stub);
    }

    /**
     * statusPage is volatile in the stub, so its handler threads see the change on the next
     * /7.html request.
     */
    private void setStatusPage(boolean on) throws Exception {
        Field field = stub.getClass().getDeclaredField("statusPage");
        field.setAccessible(true);
        field.setBoolean(stub, on);
    }

    @Test
    public void liveStreamShowsTheStatusPageAndSurvivesRecreation() throws Exception {
        launch();
        // One listener on the stream while the status page is read.
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        // The stub counts the listener before it sends any response, so once bytes arrive the
        // status page reports one current, peak and unique listener.
        listener.read(new byte[64]);
        request(1);
        // While the info is being fetched, a progress dialog with the loading message must be the
        // latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        host.runUntil(() -> activity.showingTrackInfo);
        // The listener is closed only after the info is shown, so the count stays at one while the
        // page is read.
        listener.close();
        assertFalse(progress.isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is the stream name, a blank line, then the stub's song title; the status lines
        // are built from the stub's own fields.
        String title = "Live Radio" + EOL + EOL + stubField("songTitle");
        String status = String.join(EOL, "Server is online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Max listeners: " + stubField("maxListeners"), "Bitrate: " + stubField("bitrate") + " kbps");
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        // A live stream shows only the shoutcast and description sections; artist, album and year
        // stay hidden.
        assertEquals("shoutcast,description", sections(dialog));
        String description = text(dialog, R.id.description_text);
        assertFalse(description.isEmpty());
        assertNull(activity.lastBadHtml);

        // After recreation the dialog must come back with the same title, status and description;
        // this relies on the ManagedDialogs shadow.
        controller.recreate();
        activity = controller.get();
        host.run();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
        // Pressing OK must dismiss the dialog and clear showingTrackInfo once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void streamWithoutStatusPageIsRecordedAndNotAskedAgain() throws Exception {
        // With the status page off, /7.html answers 404. The stream URL is then recorded in
        // lastBadHtml, and the title shows without a song.
        setStatusPage(false);
        launch();
        AlertDialog dialog = show(1);
        assertEquals("http://localhost:8765/stream", activity.lastBadHtml);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals("description", sections(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Turning the page back on shows that the recorded URL is not asked again: the title stays
        // "Live Radio" and only the description shows.
        setStatusPage(true);
        request(1);
        // No task: the recorded stream gets its title and description at once.
        assertNull(activity.pendingTask);
        // Idling runs the posted work that shows the dialog without any background task.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && dialog.isShowing());
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals("description", sections(dialog));
    }

    @Test
    public void assetAndOtherTracksShowTitleAndDescription() {
        launch();
        // Row 0, the asset, and row 2, a playlist link, both show only a title and description.
        AlertDialog dialog = show(0);
        assertEquals("Sample Sound", text(dialog, R.id.title_text));
        assertEquals("description", sections(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        dialog = show(2);
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("description", sections(dialog));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheAlert() {
        launch();
        // Pointing the asset folder at a name with no assets makes opening Sample Sound fail.
        // Nothing is left pending, and a plain alert titled with the track gives the error.
        Audio596909_PlaylistManager.getPlaylist().assetFolder = "missing";
        request(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Sample Sound", shadowOf(alert).getTitle().toString());
        assertEquals("Unable to get track info.", shadowOf(alert).getMessage().toString());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        launch();
        List<Runnable> held = new ArrayList<>();
        // Holding the submitted work keeps the background part from running, so the cancel happens
        // while the task is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        request(1);
        BlinkTask<?> task = activity.pendingTask;
        assertNotNull(task);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task and clear both pending fields.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
        assertFalse(progress.isShowing());
        // The held work is run after cancellation: no info dialog may follow, and the progress
        // dialog stays the latest one.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatedProgressDialogFetchesTheAssetInfoBeforeThePlaylistIsBack() {
        launch();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        request(0);
        controller.recreate();
        activity = controller.get();
        // The work submitted last is run after recreation but before host.run(), so the fetch
        // finishes on the new activity first; the dialog must still show Sample Sound.
        held.get(held.size() - 1).run();
        host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && dialog.isShowing());
        assertEquals("Sample Sound", text(dialog, R.id.title_text));
    }

    /** Runs a MetadataTask against a server answering /7.html as a v1 server does. */
    private static List<String> query(int code, String html) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A v1 server answers browsers only.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent beginning "Mozilla/" gets the page and the given code; any other
            // agent gets 403 and an empty body, so results depend on the agent MetadataTask sends.
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? html : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla/") ? code : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> calls = new ArrayList<>();
        // Recorder implements both callback interfaces and logs each call in order; tests compare
        // the whole sequence.
        class Recorder implements BlinkTask.InfoTaskCallback, MetadataTask.LoadListener {
            public void onInfoReady(StreamInfo i) {
                calls.add("info " + i.currentListeners + " " + i.status + " " + i.peakListeners + " " + i.maxListeners + " "
                        + i.uniqueListeners + " " + i.bitrate + " " + i.getSongTitle());
            }

            public void onNoMetadata(String reason) {
                calls.add("none " + reason);
            }

            public void onLoaded(StreamInfo info) {
                calls.add("loaded");
            }

            public void onResponse(String page, int result) {
                calls.add("response " + result);
            }
        }
        Recorder recorder = new Recorder();
        try {
            MetadataTask task = new MetadataTask(recorder, recorder);
            task.execute("http://localhost:" + server.getAddress().getPort() + "/stream");
            // Waits up to 10 s for the background part, then idles the main looper so callbacks
            // delivered on the main thread are recorded.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopping in finally releases the port even when the task times out or fails.
            server.stop(0);
        }
        return calls;
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // Fields are read in order: 3 current, 1 status, 7 peak, 50 max, 4 unique and 128 bitrate.
        // Everything after the sixth comma, "Artist - Song, Live", is the song title, commas
        // included.
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,50,4,128,Artist - Song, Live</body></html>";
        assertEquals(List.of("response 200", "loaded", "info 3 1 7 50 4 128 Artist - Song, Live"), query(200, page));
    }

    @Test
    public void pagesWithoutStatusReportNoMetadata() throws Exception {
        String missing = "<html><body>Not Found</body></html>";
        // Each rejected page gives its response code, then "none" with the page itself as the
        // reason.
        assertEquals(List.of("response 404", "none " + missing), query(404, missing));
        String other = "<html><body><p>Welcome, listener</p></body></html>";
        assertEquals(List.of("response " + MetadataTask.NOT_STATUS_PAGE, "none " + other), query(200, other));
        String plain = "no status here";
        assertEquals(List.of("response " + MetadataTask.NOT_STATUS_PAGE, "none " + plain), query(200, plain));
        String shortList = "<html><body>3,1,7,50</body></html>";
        // Four fields, or a non-number in a numeric position such as the x here, give
        // SHORT_FIELD_LIST rather than NOT_STATUS_PAGE.
        assertEquals(List.of("response " + MetadataTask.SHORT_FIELD_LIST, "none " + shortList), query(200, shortList));
        String notNumbers = "<html><body>3,1,x,50,4,128,Song</body></html>";
        assertEquals(List.of("response " + MetadataTask.SHORT_FIELD_LIST, "none " + notNumbers), query(200, notNumbers));
    }
}
