/*
 * Exercises the playlist manager services directly and through the audio screen. One test starts
 * the screen against the local server and checks that the refresh spinner shows until the expanded
 * playlist arrives, the four rows it lists, and that the result is saved. The other walks each of
 * four manager classes through LOAD, EXPAND, SAVE and CANCEL intents: handle() starts one intent
 * and drains the worker and main loopers, and expect() then compares the status stored in
 * preferences with the last broadcast. broadcasts and startId are shared across the whole walk, so
 * each check reads the newest entry and every start gets a new id.
 */
package com.torneTo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View.MeasureSpec;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras the managers read and send; it is the same for every manager class,
     * unlike the action prefix.
     */
    private static final String EXTRA = "com.torneTo.myapp.PlaylistManager.extra.";
    private static final String FILE = "managed.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast from every manager's receiver, in arrival order; last() reads its end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Increased before each startCommand, so no two starts in a test share an id.
     */
    private int startId;

    private static boolean spinning(Menu menu) {
        // While loading, the refresh item's action view is a progress bar.
        return menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    @Test
    public void freshStartShowsPlaylistFileEntriesInPlaceOfItsTrack() throws Exception {
        AppHost host = new AppHost();
        // One-element arrays let the anonymous receiver read the menu and store its finding.
        Menu[] menu = new Menu[1];
        boolean[] spinningWhenExpanded = new boolean[1];
        IntentFilter expanded = new IntentFilter(Audio596909_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen's receiver, so it sees the spinner as the broadcast arrives.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spinningWhenExpanded[0] = spinning(menu[0]);
            }
        }, expanded);
        Audio596909 activity;
        // The server runs only while the screen starts and its pending work runs; it is closed
        // before the assertions.
        try (AutoCloseable stub = AppHost.startStub(8765)) {
            activity = Robolectric.buildActivity(Audio596909.class).setup().get();
            menu[0] = shadowOf(activity).getOptionsMenu();
            host.run();
        }
        assertTrue(spinningWhenExpanded[0]);
        // Once the expanded playlist has been handled, the spinner is gone.
        assertFalse(spinning(menu[0]));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact 1080 by 1920 layout, so the recycler creates child views to read titles from.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Sample Sound", "Live Radio", "Episode 1", "Episode 2"), titles);
        // The expanded playlist was saved for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio596909_PlaylistManager.getStatus(activity));
        assertTrue(Arrays.asList(app.fileList()).contains("Audio596909_playlist.json"));
    }

    @Test
    public void everyManagerLoadsExpandsSavesAndCancels() throws Exception {
        Class<?>[] managers = {Audio596909_PlaylistManager.class, Audio596642_PlaylistManager.class,
                               Audio596900_PlaylistManager.class, Audio596912_PlaylistManager.class};
        for (Class<?> manager : managers) {
            // Each manager class has its own action prefix, read from its static getActionPrefix.
            String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
            }
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A receiver is added per manager and never removed, so all of them feed the one
            // broadcasts list.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
            // Clears the manager's static playlist and the saved file, so each manager starts with
            // no playlist and nothing on disk.
            setPlaylist(manager, null);
            app.deleteFile(FILE);
            ServiceController<? extends IntentService> service =
                    Robolectric.buildService(manager.asSubclass(IntentService.class)).create();

            // No file gives NOT_FOUND, an EXPAND with no resource ids gives ERROR_EXPANDING, and a
            // SAVE with no playlist gives ERROR_SAVING.
            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
            expect(prefix, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
            handle(service, new Intent(prefix + "action.EXPAND"));
            expect(prefix, PlaylistStatus.ERROR_EXPANDING, "ERROR");
            handle(service, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
            expect(prefix, PlaylistStatus.ERROR_SAVING, "ERROR");
            setPlaylist(manager, new Playlist.PlaylistExpander("managed", 1).build());
            // Even with a playlist, a SAVE without FILENAME fails.
            handle(service, new Intent(prefix + "action.SAVE"));
            expect(prefix, PlaylistStatus.ERROR_SAVING, "ERROR");
            handle(service, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
            expect(prefix, PlaylistStatus.SAVED, "PLAYLIST_SAVED");

            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
            expect(prefix, PlaylistStatus.FRESH, "PLAYLIST_LOADED");
            // The loaded playlist keeps the id it was saved with.
            assertEquals("managed", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Saved 25 hours ago: stale against the default 24 hours, fresh for createLoadIntent (no limit).
            ageFile(25 * 3600 * 1000L);
            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
            expect(prefix, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
            Method createLoadIntent = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
            handle(service, (Intent) createLoadIntent.invoke(null, app, FILE));
            expect(prefix, PlaylistStatus.FRESH, "PLAYLIST_LOADED");

            // Every manager is given the same Audio596909 resource arrays, which name four tracks.
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596909_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596909_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596909_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596909_track_types);
            // The player holding the loaded (empty) playlist takes on the expanded tracks.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.get().setPlaylist(new Playlist.PlaylistExpander("managed", 1).build());
            try (AutoCloseable stub = AppHost.startStub(8765)) {
                handle(service, expand);
            }
            expect(prefix, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
            // The player's empty playlist now holds the four expanded tracks.
            assertEquals(4, player.get().getPlaylist().size());
            player.destroy();

            // CANCEL arrives while the playlist file is being fetched from a server that never answers.
            ServerSocket server = new ServerSocket(8765, 1, InetAddress.getByName("localhost"));
            server.setSoTimeout(10000);
            service.withIntent(expand).startCommand(0, ++startId);
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            // The worker looper is idled on its own thread because the EXPAND blocks it; accept()
            // returning shows that the fetch has begun.
            Thread expanding = new Thread(() -> shadowOf(worker).idle());
            expanding.start();
            Socket held = server.accept();
            // CANCEL is started while the worker is still blocked in the fetch.
            service.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, ++startId);
            // Closing both sockets ends the blocked read so the worker thread can finish; join
            // waits at most 20 s.
            server.close();
            held.close();
            expanding.join(20000);
            // Delivers the broadcast the worker posted for the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            expect(prefix, PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
            service.destroy();

            // A CANCEL that comes before the EXPAND runs ends it with one CANCELLED_EXPANDING.
            ServiceController<? extends IntentService> cancelled =
                    Robolectric.buildService(manager.asSubclass(IntentService.class)).create();
            // Started but not handled yet; handle() below idles the worker, which runs the queued
            // CANCEL and then the EXPAND.
            cancelled.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, ++startId);
            int heard = broadcasts.size();
            handle(cancelled, expand);
            expect(prefix, PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
            // The two intents together produce exactly one broadcast.
            assertEquals(heard + 1, broadcasts.size());
        }
    }

    private void handle(ServiceController<? extends IntentService> service, Intent intent) {
        // The worker looper runs the service's intent handling, and the main looper then delivers
        // its local broadcasts.
        service.withIntent(intent).startCommand(0, ++startId);
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The stored status and the last broadcast (whose status extra, if any, names the same). */
    private void expect(String prefix, PlaylistStatus status, String broadcast) {
        // The preferences file is named after the prefix without its final dot, e.g. "a.b." reads
        // "a.b"; the prefix also labels assertion messages.
        String stored = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                           .getString("STATUS", null);
        assertEquals(prefix, status.name(), stored);
        assertEquals(prefix + "broadcast." + broadcast, last().getAction());
        String extra = last().getStringExtra(EXTRA + "STATUS");
        // A broadcast without a STATUS extra passes; one with it must name the expected status.
        assertTrue(prefix + extra, extra == null || extra.equals(status.name()));
    }

    /**
     * Calls every static method of the class whose name starts with "set" and whose only parameter
     * is a Playlist; with none, nothing changes.
     */
    private static void setPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set") &&
                Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.invoke(null, playlist);
            }
        }
    }

    private void ageFile(long ageMillis) throws Exception {
        JSONObject json;
        try (Scanner in = new Scanner(app.openFileInput(FILE), "UTF-8")) {
            // The "\\A" delimiter matches only the start of input, so next() returns the whole
            // file as one token.
            json = new JSONObject(in.useDelimiter("\\A").next());
        }
        // Only the timestamp changes and the rest of the saved JSON stays, so the next LOAD judges
        // the file by this age.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
