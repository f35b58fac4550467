/*
 * Robolectric tests of Playlist cover three areas. The first is how next and previous move under
 * the repeat and shuffle modes. The second is that a playlist saved through PlaylistLoader into
 * the app's private files loads back equal. The third is that failed or cancelled expansion or
 * loading yields null. Both helpers build playlists through PlaylistExpander, using track URLs on
 * localhost port 8765, the port on which the third test starts the AppHost stub server.
 */
package com.torneTo.myapp;

import static com.torneTo.myapp.Playlist.AdvanceReason.MANUAL;
import static com.torneTo.myapp.Playlist.AdvanceReason.TRACK_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives each file the title "T" plus its position and passes the same array as both titles and
     * descriptions. A name ending in .m3u or .pls is typed "playlist" and anything else "link", so
     * "t0.wav" stays a link while "playlist.pls" is replaced by its entries when build runs.
     */
    private static Playlist.PlaylistExpander expander(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            types[i] = files[i].endsWith(".m3u") || files[i].endsWith(".pls") ? "playlist" : "link";
        }
        return new Playlist.PlaylistExpander("rules", 1).processPlaylist(files, titles, titles, types);
    }

    /**
     * Makes size wav links starting at t0.wav, so playlist(3) holds tracks T0, T1 and T2 at
     * indices 0 to 2.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8765/t" + i + ".wav";
        }
        return expander(files).build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist p = playlist(3);
        // OFF stops after the last track, either way.
        p.setCurrentIndex(1);
        assertEquals("T2", p.next(TRACK_COMPLETED).title);
        assertNull(p.next(TRACK_COMPLETED));
        assertNull(p.next(MANUAL));
        // A null step leaves the current index where it was, so it is still 2 after both refusals.
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Previous at index 0 likewise returns null instead of wrapping to the end.
        assertNull(p.previous());
        // ONE_TRACK repeats a finished track; a manual step moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The index is still 0 after the refused previous, so a completed track gives T0 again,
        // and only the manual step reaches T1.
        assertEquals("T0", p.next(TRACK_COMPLETED).title);
        assertEquals("T1", p.next(MANUAL).title);
        // ALL_TRACKS wraps at both ends.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // From the last index 2, a completed track wraps to T0, and previous from index 0 then
        // wraps back to T2.
        assertEquals("T0", p.next(TRACK_COMPLETED).title);
        assertEquals("T2", p.previous().title);
        // SHUFFLE (repeat OFF) plays every track once from the current one, then stops; in list
        // order it would stop after T7.
        Playlist s = playlist(8);
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        s.setCurrentIndex(3);
        // Shuffle runs after setCurrentIndex(3), and the loop below expects the shuffled order to
        // start at that track and cover the other seven.
        s.shuffle();
        Set<Integer> played = new HashSet<>();
        // The starting index is recorded here because the loop only records indices reached
        // through next.
        played.add(3);
        while (s.next(TRACK_COMPLETED) != null) {
            // Set.add returns false for an index already seen, so any repeat fails here; with the
            // size check of 8, each track is reached exactly once before null.
            assertTrue(played.add(s.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws IOException {
        Playlist p = playlist(6);
        AudioItem item = p.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.updateMode = Playlist.UpdateMode.AUTOMATIC;
        p.setCurrentIndex(2);
        p.shuffle();
        p.storagePath = "Audio596909/playlist_2";
        p.filesLastRead = 7;
        // Taken before save, so a loaded timestamp of at least this value shows the stored time
        // comes from this save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist q = loader.createPlaylist(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(q.equalsPlaylist(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals(2, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.UpdateMode.AUTOMATIC, q.updateMode);
        AudioItem back = q.getItem(1);
        // Six fields are joined into one string. Description is T1 because expander passed the
        // titles as descriptions, and type is LINK from the "link" type string.
        assertEquals("Artist/Album/1999/T1/http://localhost:8765/t1.wav/LINK", back.artist + "/" + back.album + "/" +
                     back.year + "/" + back.description + "/" + back.uri + "/" + back.type);
        // assetFolder is never set on p in this test, yet the loaded copy must hold "audio".
        // readDate is checked against p's own value, and storagePath and filesLastRead against the
        // values set above.
        assertEquals("Audio596909/playlist_2 audio 7 " + p.readDate,
                     q.storagePath + " " + q.assetFolder + " " + q.filesLastRead + " " + q.readDate);
    }

    @Test
    public void failedOrCancelledWorkGivesNoPlaylist() throws Exception {
        try (AutoCloseable stub = AppHost.startStub(8765)) {
            // A PLS file is replaced by its entries; a playlist file the server lacks fails the build.
            Playlist pls = expander("http://localhost:8765/playlist.pls").build();
            assertEquals(2, pls.size());
            assertEquals("Episode 2 http://localhost:8765/episode2.wav LINK",
                         pls.getItem(1).title + " " + pls.getItem(1).uri + " " + pls.getItem(1).type);
            assertNull(expander("http://localhost:8765/missing.m3u").build());
        }
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("rules", 1);
        // Cancelling before processPlaylist is called still makes build return null, even for one
        // plain file entry.
        cancelled.cancel();
        assertNull(cancelled.processPlaylist(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                                             new String[] {"file"}).build());

        new Playlist.PlaylistLoader(playlist(1)).save(context, "kept.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before load; the file then loads without throwing, yet
        // createPlaylist returns null.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(context, "kept.json");
        assertNull(loader.createPlaylist(context));
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers
        }
        // Writes an unterminated JSON object into the app's private files, so load has to fail
        // while parsing and the loader then reports isFailed.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
    }
}
