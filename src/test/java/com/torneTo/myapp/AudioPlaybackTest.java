/*
 * Drives the audio screen through Robolectric and checks what the player service and the views
 * report after taps, clicks, menu picks and service intents. One server on port 8765 is opened for
 * the whole class and supplies the playlist files. Screen bundles one activity with its
 * AudioService and records each state or error broadcast in arrival order. Every interaction
 * helper ends in host.run() and returns the same Screen, so a test reads as one chain of steps
 * followed by assertions on the recorded states, the service, or view text and visibility.
 */
package com.torneTo.myapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback on the audio screen: its playlist is expanded from the stand-in server's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private static AutoCloseable server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same port 8765 is used by the server that PlaybackModesTest opens through this class
        // and by the server and socket in PlaylistManagerTest.
        server = AppHost.startStub(8765);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** The screen with its player service; states lists the broadcast states and error messages. */
    static class Screen {
        final AppHost host = new AppHost();
        final AudioService service = host.service(AudioService.class);
        /**
         * Filled by the receiver below in arrival order; each entry is the STATE extra, or the
         * ERROR_MESSAGE extra when no state is present, e.g. "Preparing" or "Unable to play Live
         * Radio".
         */
        final List<String> states = new ArrayList<>();
        ActivityController<Audio596909> controller;
        Audio596909 activity;

        Screen(Intent intent) {
            IntentFilter filter = new IntentFilter("com.torneTo.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.torneTo.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before the activity is built, so broadcasts sent while the screen starts,
            // such as an auto-played track's "Preparing" and "Playing", are already recorded.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    String state = broadcast.getStringExtra("com.torneTo.myapp.extra.STATE");
                    states.add(state != null ? state : broadcast.getStringExtra("com.torneTo.myapp.extra.ERROR_MESSAGE"));
                }
            }, filter);
            controller = Robolectric.buildActivity(Audio596909.class, intent).setup();
            activity = controller.get();
            host.run();
        }

        Screen run() {
            host.run();
            return this;
        }

        Screen restart() {
            // recreate() replaces the activity instance, so the field is reassigned; otherwise
            // later view lookups would read the destroyed one.
            activity = controller.recreate().get();
            return run();
        }

        Screen idle(int millis) {
            // Advances the main looper's clock by millis and runs every message due in that time,
            // such as the progress updates behind time_current; e.g. idle(2500) after a tap shows
            // "0:02".
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
            return run();
        }

        Screen click(int id) {
            activity.findViewById(id).performClick();
            return run();
        }

        Screen tap(int row) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // list() measures and lays out the recycler first.
            list().findViewHolderForAdapterPosition(row).itemView.performClick();
            return run();
        }

        Screen contextItem(int group, int row) {
            // The row index becomes the item id and the group selects the action; the handler is
            // called directly, without opening a menu.
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(group);
            activity.onContextItemSelected(item);
            return run();
        }

        Screen send(String action) {
            // Explicit intent to AudioService whose action is the fixed prefix plus the given
            // word, e.g. "PLAY", "PAUSE" or "NEXT".
            return send(new Intent("com.torneTo.myapp.audio.action." + action, null, host.app, AudioService.class));
        }

        Screen send(Intent intent) {
            host.app.startService(intent);
            return run();
        }

        String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        boolean shows(int id) {
            return activity.findViewById(id).getVisibility() == View.VISIBLE;
        }

        RecyclerView list() {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // A tall exact size, so the recycler binds view holders for the rows the tests read.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            return list;
        }

        /** Bold title and now-playing mark of a row. */
        String mark(int row) {
            View view = list().findViewHolderForAdapterPosition(row).itemView;
            Typeface face = ((TextView) view.findViewById(R.id.row_title)).getTypeface();
            // A null typeface counts as plain; e.g. the playing first row reads "bold,mark" and an
            // idle row "plain,none".
            return (face != null && face.getStyle() == Typeface.BOLD ? "bold" : "plain") + "," +
                    (view.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE ? "mark" : "none");
        }

        int current() {
            // Reads the service's playlist, not the screen's, so it tells where the player is.
            return service.getPlaylist().getCurrentIndex();
        }
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        // With a null intent there is no AutoPlayTrack extra, so nothing plays until the tap.
        Screen s = new Screen(null).tap(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), s.states);
        assertTrue(s.shows(R.id.pause) && !s.shows(R.id.play));
        assertEquals("Sample Sound", s.text(R.id.track_title));
        assertEquals("0:03", s.text(R.id.time_total));
        // The track's total reads "0:03", and after 2500 ms the current time reads "0:02", so
        // partial seconds are dropped.
        assertEquals("0:02", s.idle(2500).text(R.id.time_current));
        assertEquals("bold,mark plain,none", s.mark(0) + " " + s.mark(1));
    }

    @Test
    public void pausePlayStopAndTheRowMenuControlTheTrack() {
        Screen s = new Screen(null).tap(0).idle(1000).click(R.id.pause);
        assertEquals(AudioService.State.Paused, s.service.getState());
        assertTrue(s.shows(R.id.play) && !s.shows(R.id.pause));
        // While paused, time_current changes visibility between two looks 500 ms apart, whichever
        // state it starts in.
        boolean shown = s.shows(R.id.time_current);
        assertTrue(shown != s.idle(500).shows(R.id.time_current));
        s.click(R.id.play);
        assertTrue(s.shows(R.id.pause) && s.shows(R.id.time_current));
        // Resuming continues from the paused point, so at least the 1000 ms played before the
        // pause remain.
        assertTrue(s.service.isPlaying() && s.service.getCurrentPosition() >= 1000);
        // Group 16 pauses only the current row; group 18 restarts it.
        assertTrue(s.contextItem(16, 1).service.isPlaying());
        assertTrue(s.contextItem(16, 0).service.isPaused());
        // Another second of play first, so the return to position 0 below is observable.
        s.click(R.id.play).idle(1000).contextItem(18, 0);
        assertEquals(0, s.service.getCurrentPosition());
        assertEquals("0:00", s.text(R.id.time_current));
        s.idle(1000);
        SeekBar bar = (SeekBar) s.activity.findViewById(R.id.seekbar);
        // Calls the bar's listener directly as a user change to 2500 ms; the service seeks there
        // and the label shows "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        s.run();
        assertEquals(2500, s.service.getCurrentPosition());
        assertEquals("0:02", s.text(R.id.time_current));
        // Stop comes from the options menu; afterwards the label stays at "0:00" and the play
        // button returns.
        s.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        s.run();
        assertEquals(AudioService.State.Stopped, s.service.getState());
        assertEquals("0:00", s.idle(1000).text(R.id.time_current));
        assertTrue(s.shows(R.id.play));
        // Group 17 on the playing current row leaves the service Stopped.
        s.click(R.id.play).contextItem(17, 0);
        assertEquals(AudioService.State.Stopped, s.service.getState());
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheScreensCursor() {
        // next and prev move the service through its playlist while it keeps playing: row 0 to 1
        // and back.
        Screen s = new Screen(null).tap(0).click(R.id.next);
        assertEquals("Live Radio", s.text(R.id.track_title));
        assertEquals(1, s.current());
        assertEquals(0, s.click(R.id.prev).current());
        assertTrue(s.service.isPlaying());
        // The service plays another screen's playlist: only this screen's cursor moves.
        Playlist other = new Playlist.PlaylistExpander("other", 1).processPlaylist(new String[]{"x.wav"},
                new String[]{"X"}, new String[]{""}, new String[]{"asset"}).build();
        s.service.setPlaylist(other);
        // With that playlist in the service, next moves only the screen's cursor: the service
        // still plays "X" at index 0, and row 1 turns bold without the now-playing mark.
        s.send("PLAY").click(R.id.next);
        assertEquals("X", s.service.getNowPlayingText());
        assertEquals(0, other.getCurrentIndex());
        assertEquals("bold,none", s.mark(1));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // Track index 2 in the launch intent makes the screen start playback itself, with no tap.
        Intent intent = new Intent().putExtra("AutoPlayTrack", 2);
        Screen s = new Screen(intent);
        assertEquals(Arrays.asList("Preparing", "Playing"), s.states);
        assertEquals(2, s.current());
        assertEquals("Episode 1", s.text(R.id.track_title));
    }

    @Test
    public void playerErrorsReachTheTitle() {
        String stream = "http://localhost:8765/stream";
        Screen s = new Screen(null);
        // Setting the data source for the stream URL throws, so row 1 fails before any "Preparing"
        // is sent.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("refused"));
        // Every other source gets a duration of AppHost.TRACK_MILLIS, a 10 ms preparation delay
        // and an error scheduled 1000 ms into playback, so row 2 prepares and plays, then fails
        // during idle(1500).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 10);
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        s.tap(1);
        assertEquals("Unable to play Live Radio", s.text(R.id.track_title));
        assertTrue(s.service.isStopped() && s.shows(R.id.play));
        assertEquals("Unable to play Episode 1", s.tap(2).idle(1500).text(R.id.track_title));
        // Each failure broadcasts "Stopped" followed by its message; the stream attempt adds no
        // "Preparing" or "Playing".
        assertEquals(Arrays.asList("Stopped", "Unable to play Live Radio", "Preparing", "Playing", "Stopped",
                "Unable to play Episode 1"), s.states);
    }
}
