/*
 * Checks shuffle and repeat on the audio screen: the indicator buttons and options submenus that
 * set them, what survives recreating the activity, and how the player service moves between tracks
 * when one ends or when it gets NEXT, PREVIOUS, PAUSE and PLAY. It reuses AudioPlaybackTest's
 * Screen and its server start and stop, so both classes share one static server field on port
 * 8765. One test also removes the service's playlist and sends a PLAY carrying a pending load
 * intent, checking that the service loads the saved playlist file before playing.
 */
package com.torneTo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.widget.ImageButton;

import com.torneTo.myapp.AudioPlaybackTest.Screen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Shuffle and repeat on the audio screen, and the player service's rules for advancing. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackModesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Fills AudioPlaybackTest's static server field, which the stop method below closes.
        AudioPlaybackTest.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AudioPlaybackTest.stopServer();
    }

    private static String tapped(Screen s, int id) {
        s.click(id);
        ImageButton button = (ImageButton) s.activity.findViewById(id);
        // Clicks, then returns the latest toast and the button's drawable resource, e.g. "Shuffle
        // is on," followed by the icon's id.
        return ShadowToast.getTextOfLatestToast() + "," + shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Screen s, int menuId, int itemId) {
        Menu menu = shadowOf(s.activity).getOptionsMenu();
        // Called by hand so the check marks reflect the current modes before they are read.
        s.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    @Test
    public void indicatorsAndSubmenusSetModesThatSurviveARestart() {
        Screen s = new Screen(null);
        assertEquals("Shuffle is on," + R.drawable.ic_shuffle_black_24dp, tapped(s, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.service.getShuffleMode());
        assertEquals("Shuffle is off," + R.drawable.ic_shuffle_black_24dp, tapped(s, R.id.indicator_shuffle));
        // Shuffle toggles on and off with one icon; repeat cycles from off to one track, to all,
        // and back to off, changing its icon.
        assertEquals("Repeating current song," + R.drawable.ic_repeat_one_black_24dp, tapped(s, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.service.getRepeatMode());
        assertEquals("Repeating all songs," + R.drawable.ic_repeat_black_24dp, tapped(s, R.id.indicator_repeat));
        assertEquals("Repeat is off," + R.drawable.ic_repeat_black_24dp, tapped(s, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, s.service.getRepeatMode());

        // The menu route sets repeat single and shuffle on; both check marks, the repeat icon and
        // the service's mode come back after the restart.
        s.activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        s.activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertTrue(checked(s, R.id.repeat_mode, R.id.repeat_mode_single) && checked(s, R.id.shuffle_mode, R.id.shuffle_mode_on));
        s.restart();
        assertTrue(checked(s, R.id.repeat_mode, R.id.repeat_mode_single) && checked(s, R.id.shuffle_mode, R.id.shuffle_mode_on));
        ImageButton repeat = (ImageButton) s.activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With shuffle on, the shuffle indicator is tinted white.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageButton) s.activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.service.getRepeatMode());
    }

    @Test
    public void completedTracksAdvanceByTheModes() {
        // One click from off gives repeat one; the 3100 ms idle lets the track end, so it plays
        // again: two Preparing and Playing pairs and index still 0.
        Screen s = new Screen(null).click(R.id.indicator_repeat).tap(0).idle(3100);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), s.states);
        assertEquals(0, s.current());
        // A second click gives repeat all: the last row, 3, ends and playback wraps to 0 and
        // continues.
        s.click(R.id.indicator_repeat).tap(3).idle(3100);
        assertEquals(0, s.current());
        assertTrue(s.service.isPlaying());
        // A third click turns repeat off: the last row ends and the service stops at index 3.
        s.click(R.id.indicator_repeat).tap(3).idle(3100);
        assertEquals(3, s.current());
        assertTrue(s.service.isStopped());

        // With shuffle on and repeat off, four completions visit four different tracks, each once,
        // and then the service stops.
        s.click(R.id.indicator_shuffle).tap(0);
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(s.service.getCurrentItem().uri);
            s.idle(3100);
        }
        assertEquals(4, played.size());
        assertTrue(s.service.isStopped());
    }

    @Test
    public void manualStepsAtTheEndsAndOnAPausedOrStoppedService() {
        // PAUSE with nothing playing broadcasts nothing.
        Screen s = new Screen(null).send("PAUSE");
        assertEquals(0, s.states.size());
        // NEXT on the last row changes nothing and PLAY on the playing track adds no state, so
        // only the tap's two states appear.
        s.tap(3).send("NEXT").send("PLAY");
        assertEquals(Arrays.asList("Preparing", "Playing"), s.states);
        assertEquals(3, s.current());
        // PREVIOUS on a paused service stops it and moves to row 2 without preparing it, so the
        // duration is -1 until PLAY prepares Episode 1.
        s.send("PAUSE").send("PREVIOUS");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), s.states);
        assertEquals(2, s.current());
        assertEquals(-1, s.service.getDuration());
        s.send("PLAY");
        assertEquals("Episode 1", s.text(R.id.track_title));
        assertTrue(s.service.isPlaying());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItFirst() {
        Screen s = new Screen(null);
        String id = s.service.getPlaylist().id;
        // With no playlist in the service, PLAY must use the pending load intent.
        s.service.setPlaylist(null);
        // A file that does not exist ends with the no-playlist message and no playback.
        s.send(playLoading(s, id, "missing.json"));
        assertEquals(Arrays.asList("There is no playlist."), s.states);
        // The screen saved this file when it started, so the load succeeds and the requested track
        // index 2 plays.
        s.send(playLoading(s, id, "Audio596909_playlist.json"));
        assertEquals(id, s.service.getPlaylist().id);
        assertEquals(2, s.current());
        assertEquals("Episode 1", s.service.getNowPlayingText());
        assertTrue(s.service.isPlaying());
    }

    /** The play intent the screen's context group 11 hands to the cache for after a download. */
    private static Intent playLoading(Screen s, String id, String file) {
        // The load intent is wrapped in an immutable PendingIntent that goes with the PLAY,
        // together with the track index, playlist id, manager prefix and title.
        Intent load = Audio596909_PlaylistManager.createLoadIntent(s.host.app, file);
        return new Intent("com.torneTo.myapp.audio.action.PLAY", null, s.host.app, AudioService.class)
                .putExtra("com.torneTo.myapp.extra.TRACK_INDEX", 2)
                .putExtra("com.torneTo.myapp.extra.PLAYLIST_ID", id)
                .putExtra("com.torneTo.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio596909_PlaylistManager.getActionPrefix())
                .putExtra("com.torneTo.myapp.extra.TITLE", "Episode 1")
                .putExtra("com.torneTo.myapp.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(s.host.app, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
    }
}
