/*
 * Keeps an ordered track list with a current index and repeat, shuffle and update modes, and moves
 * through it with next and previous along a play order that is either plain index order or a
 * stored shuffled permutation. PlaylistExpander builds a Playlist from string arrays, replacing
 * playlist-file tracks by entries fetched over HTTP and parsed as M3U or PLS. PlaylistLoader
 * writes a playlist as one JSON object plus a timestamp into the app's private files and reads it
 * back. Both build() and load() wrap the filling-in of a playlist in a static counter guarded by
 * buildLock, and prepareSync blocks until that counter is zero. The expander and the loader each
 * hold a volatile state that is checked between steps, so setting it to CANCELLED stops further
 * work.
 */
package com.torneTo.myapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index and play modes. Built by PlaylistExpander from
 * the track arrays, kept in the app's files as JSON by PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order and ALL_TRACKS wraps; ONE_TRACK replays the track
     * only for TRACK_COMPLETED in next() and otherwise wraps like ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Under SHUFFLE, playOrder walks shuffleOrder instead of plain index order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * Only TRACK_COMPLETED changes behaviour, and only together with RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Default version for PlaylistExpander(Context); it is written to JSON and read back
     * unchanged.
     */
    static final int VERSION = 1;
    /** Asset tracks are opened under this assets folder, e.g. "audio/sample.wav". */
    static final String DEFAULT_ASSET_FOLDER = "audio";

    /**
     * One generator shared by every shuffle() call.
     */
    private static final Random random = new Random();
    /** Held while a playlist is filled in, so prepareSync can wait for it. */
    private static final Object buildLock = new Object();
    /**
     * Number of playlists being filled in right now by build() or load(); read and written only
     * while holding buildLock.
     */
    private static int building;

    /**
     * Compared by isSameAs; for an expander made from a Context it is that Context's class name.
     */
    public String id;
    public int version;
    /**
     * Set by build() from originalReadDate, or from the time of the build when that is zero.
     */
    public long readDate;
    /**
     * Newest Last-Modified value seen while fetching playlist files; 0 when none was given.
     */
    public long filesLastModified;
    public long lastUpdated;
    public long filesLastRead;
    public String storagePath;
    public String ownerClassName;
    public String assetFolder = DEFAULT_ASSET_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    /**
     * toJson does not write this field, so a loaded playlist starts at Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Positions in this list are the index space used by currentIndex and shuffleOrder.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or an index inside the list.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; null until shuffle() runs. */
    private int[] shuffleOrder;

    /**
     * Only the expander's build() and fromJson create playlists.
     */
    private Playlist(String id, int version) {
        this.id = id;
        this.version = version;
    }

    // ================================
    // Tracks and current index
    // ================================

    public int size() {
        return tracks.size();
    }

    /**
     * Also rejects -1, which is why the getters return null when nothing is current.
     */
    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored; -1 clears the current track. */
    public void setCurrentIndex(int index) {
        // -1 is accepted on its own because isValidIndex rejects it; with 3 tracks,
        // setCurrentIndex(3) leaves the index as it was.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Without the -1 check, isCurrent(-1) would be true whenever no track is current.
        return (index != -1) && (index == currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first match only, so a duplicate track later in the list is never found.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri never matches, even a track whose uri is null.
            if ((uri != null) && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // ================================
    // Play order
    // ================================

    /**
     * Moves to the next track and returns it, or returns null (index unchanged) when there is
     * nothing to advance to. A completed track repeats under ONE_TRACK; a manual step moves on.
     * Past the end of the play order the list wraps unless repeat is OFF.
     */
    public AudioItem next(AdvanceReason reason) {
        // Nothing to step to; the index stays as it is.
        if (tracks.isEmpty()) {
            return null;
        }
        // The replay needs a valid current track; with none, the normal step below picks the first
        // track of the order.
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) &&
            isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int[] order = playOrder();
        // positionOf gives -1 when there is no current track, so position becomes 0. With order
        // [2, 0, 1] and current 0, position is 1 + 1 = 2 and the next track is 1.
        int position = positionOf(order, currentIndex) + 1;
        // With order [2, 0, 1] and current 1, position is 3: OFF returns null with the index
        // unchanged, any other mode wraps to track 2.
        if (position >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = 0;
        }
        currentIndex = order[position];
        return getCurrentItem();
    }

    /** The mirror of a manual next(): steps back, wrapping to the end unless repeat is OFF. */
    public AudioItem previous() {
        if (tracks.isEmpty()) {
            return null;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // A missing current track is treated as one past the end, so previous() from no track
        // picks the last of the order; from position 0 the result is -1 and the wrap rule below
        // applies.
        position = ((position < 0) ? order.length : position) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return getCurrentItem();
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so one round from it
     * plays every track once. The track list keeps its order.
     */
    public void shuffle() {
        // When no track is current, -1 never equals i, so every index is collected.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // The current track is added after the shuffle so it stays in front. With 4 tracks and
            // current 2, [0, 1, 3] may shuffle to [3, 0, 1], giving [2, 3, 0, 1].
            indexes.add(0, currentIndex);
        }
        // The array holds each index once, so its length equals the track count.
        shuffleOrder = new int[indexes.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = indexes.get(i);
        }
    }

    /** True when both play the same tracks in the same order under their current modes. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        // playOrder can call shuffle() on either playlist when its order is missing or stale, so
        // this check may create a new shuffle order as a side effect.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        if (order.length != otherOrder.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areSame(tracks.get(order[i]), other.tracks.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order whose length differs from the track count is thrown away and replaced
            // by a fresh shuffle.
            if ((shuffleOrder == null) || (shuffleOrder.length != tracks.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is a new array 0..n-1 on each call; nothing is cached.
        int[] order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is not in the order, including index -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // ================================
    // Identity
    // ================================

    /** Same id, so one is a newer build or load of the other. False for null. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Same id and the same tracks in the same order. */
    public boolean equalsPlaylist(Object object) {
        // instanceof is false for null, so null gives false.
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Modes, current index and shuffle order are not compared; only the id, the count and each
        // track in list order.
        if (!isSameAs(other) || (other.tracks.size() != tracks.size())) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits until no playlist is being filled in on a worker thread, so the caller compares
     * complete playlists.
     */
    static void prepareSync() {
        // The loop rechecks the count after each wake-up, because a wait can return early and
        // another build may have begun meanwhile.
        synchronized (buildLock) {
            while (building > 0) {
                try {
                    buildLock.wait();
                }
                catch (InterruptedException exception) {
                    // On interrupt the flag is restored and the method returns at once, so a build
                    // may still be running when it returns.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void beginBuild() {
        synchronized (buildLock) {
            building++;
        }
    }

    private static void endBuild() {
        synchronized (buildLock) {
            building--;
            // Wakes every waiter in prepareSync; each one rechecks the counter itself.
            buildLock.notifyAll();
        }
    }

    /** True if any track of the arrays is a playlist file to be fetched and expanded. */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // The types array drives the loop; a shorter files array gives null for the missing
        // entries through at().
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.fromString(types[i], at(files, i)) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int index) {
        // A null or too short array yields null instead of throwing.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    // ================================
    // JSON
    // ================================

    private JSONObject toJson() throws JSONException {
        // The keys must match those fromJson reads; playerState is not written, and shuffleOrder
        // only when one exists.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("version", version);
        json.put("readDate", readDate);
        json.put("filesLastModified", filesLastModified);
        json.put("lastUpdated", lastUpdated);
        json.put("filesLastRead", filesLastRead);
        json.put("storagePath", storagePath);
        json.put("ownerClassName", ownerClassName);
        json.put("assetFolder", assetFolder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("updateMode", updateMode.name());
        json.put("currentIndex", currentIndex);
        if (shuffleOrder != null) {
            JSONArray order = new JSONArray();
            for (int index : shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
        }
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("uri", item.uri);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // Stored by enum name so fromJson can turn it back with valueOf.
            track.put("type", item.type.name());
            items.put(track);
        }
        json.put("tracks", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // getString, getInt and getLong throw JSONException when a required key is missing, which
        // load turns into an IOException; optional text fields fall back to null.
        Playlist playlist = new Playlist(json.getString("id"), json.getInt("version"));
        playlist.readDate = json.getLong("readDate");
        playlist.filesLastModified = json.getLong("filesLastModified");
        playlist.lastUpdated = json.getLong("lastUpdated");
        playlist.filesLastRead = json.getLong("filesLastRead");
        playlist.storagePath = json.optString("storagePath", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.assetFolder = json.optString("assetFolder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject track = items.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                                           track.optString("uri", null),
                                           AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.tracks.add(item);
        }
        // Without a stored order the field stays null, and playOrder builds one on demand under
        // SHUFFLE.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder[i] = order.getInt(i);
            }
        }
        // Set after the tracks are added so the range check sees the full list; an index outside
        // it leaves currentIndex at -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    // ================================
    // Builder
    // ================================

    /**
     * Builds a playlist from track arrays. processPlaylist fetches each playlist-file track (M3U or
     * PLS at a URL) and puts its entries in its place; a failed fetch makes build() return null,
     * as does cancel().
     */
    public static class PlaylistExpander {
        /**
         * Applied to connecting and to reading separately, so one fetch can take up to twice this
         * long.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        public String storagePath;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Zero means build() stamps the current time instead.
         */
        public long originalReadDate;
        /**
         * Raised by fetchEntries to the newest Last-Modified header seen; never lowered.
         */
        public long filesLastModified;
        public long lastUpdated;
        public long filesLastRead;

        private final String id;
        private final int version;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the fetch loop and by readText
         * between reads.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /** The id is the caller's class name, so every build for one screen has the same id. */
        public PlaylistExpander(Context context) {
            // Every expander made from the same screen class shares one id, so isSameAs treats
            // their playlists as one.
            this(context.getClass().getName(), VERSION);
        }

        public PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /** Adds the tracks of the four arrays as they are, without fetching anything. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array drives the loop; shorter titles, descriptions or types arrays give
            // null for the missing entries. Playlist-file tracks are added unexpanded, and state
            // is not touched.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                                         AudioItem.Type.fromString(at(types, i), files[i])));
            }
            return this;
        }

        /** Adds the tracks, replacing each playlist-file track by the entries fetched from its URL. */
        public PlaylistExpander processPlaylist(String[] files, String[] titles, String[] descriptions,
                                                String[] types) {
            // Only PENDING moves to RUNNING; after FAILED, CANCELLED or DONE the loop below does
            // not run at all, while a second call in RUNNING appends more tracks.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // The loop stops as soon as a cancel or a failure moves state away from RUNNING, and
            // the remaining tracks are dropped.
            for (int i = 0; (i < files.length) && (state == PlaylistLoader.State.RUNNING); i++) {
                AudioItem track = new AudioItem(at(titles, i), at(descriptions, i), files[i],
                                                AudioItem.Type.fromString(at(types, i), files[i]));
                if (track.type != AudioItem.Type.PLAYLIST) {
                    tracks.add(track);
                    continue;
                }
                try {
                    // The fetched entries take the playlist track's place in order; a cancelled
                    // fetch adds none.
                    tracks.addAll(fetchEntries(track));
                }
                catch (IOException exception) {
                    // An error after cancel() is not counted as a failure, so state stays
                    // CANCELLED.
                    if (!isCancelled()) {
                        exception.printStackTrace();
                        state = PlaylistLoader.State.FAILED;
                    }
                }
            }
            return this;
        }

        /** The playlist, or null when a fetch failed or the expander was cancelled. */
        public Playlist build() {
            // Any other state passes, including DONE, so build() can be called again and each call
            // makes a new Playlist.
            if (isCancelled() || (state == PlaylistLoader.State.FAILED)) {
                return null;
            }
            // The counter is raised before filling in and lowered in finally, so prepareSync never
            // waits forever on a build that threw.
            beginBuild();
            try {
                Playlist playlist = new Playlist(id, version);
                playlist.storagePath = storagePath;
                playlist.ownerClassName = ownerClassName;
                playlist.updateMode = updateMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // With originalReadDate 0 the playlist gets the time of this build; any other
                // value is kept.
                playlist.readDate = (originalReadDate != 0) ? originalReadDate : System.currentTimeMillis();
                playlist.filesLastModified = filesLastModified;
                playlist.lastUpdated = lastUpdated;
                playlist.filesLastRead = filesLastRead;
                playlist.tracks.addAll(tracks);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // currentIndex is still -1 here, so every track takes part in the shuffle.
                    playlist.shuffle();
                }
                // After DONE, later processPlaylist calls add nothing.
                state = PlaylistLoader.State.DONE;
                return playlist;
            }
            finally {
                endBuild();
            }
        }

        public void cancel() {
            // Works from any state, including DONE; afterwards build() returns null.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /** Fetches a playlist file and returns its entries as link tracks. */
        private List<AudioItem> fetchEntries(AudioItem playlistTrack) throws IOException {
            URL url = new URL(playlistTrack.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String text;
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // getResponseCode blocks until the headers arrive; checking cancel after it lets a
                // cancel made meanwhile end the fetch with no entries and no error.
                int code = connection.getResponseCode();
                if (isCancelled()) {
                    return Collections.emptyList();
                }
                // Any status outside 200..299 throws, which makes processPlaylist mark the
                // expander FAILED.
                if ((code < 200) || (code >= 300)) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                text = readText(connection.getInputStream());
                // getLastModified gives 0 without the header, so a missing header never lowers the
                // stored value.
                if (connection.getLastModified() > filesLastModified) {
                    filesLastModified = connection.getLastModified();
                }
            }
            finally {
                connection.disconnect();
            }
            // Reached only after a successful read; lastUpdated gets the same time.
            filesLastRead = System.currentTimeMillis();
            lastUpdated = filesLastRead;
            // readText may have stopped early on cancel, so its partial text is discarded here.
            if (isCancelled()) {
                return Collections.emptyList();
            }
            // PLS is chosen by a .pls path or by a "[playlist]" first line; a list.txt starting
            // with "[playlist]" is parsed as PLS, anything else as M3U.
            boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls") ||
                          text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            return pls ? parsePls(url, text, playlistTrack) : parseM3u(url, text, playlistTrack);
        }

        private String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A cancel stops reading between buffers and returns the partial text, which
                // fetchEntries then discards.
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }

        /** M3U: "#EXTINF:seconds,Title" names the URL line that follows it. */
        private static List<AudioItem> parseM3u(URL base, String text, AudioItem playlistTrack) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            String title = null;
            BufferedReader reader = new BufferedReader(new StringReader(text));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                // The title is everything after the first comma: "#EXTINF:215,Artist - Song" gives
                // "Artist - Song"; with no comma the title is null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                }
                else if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(entry(base, line, title, playlistTrack));
                    title = null;
                }
            }
            return entries;
        }

        /** PLS: "FileN=url" with an optional "TitleN=title". */
        private static List<AudioItem> parsePls(URL base, String text, AudioItem playlistTrack) throws IOException {
            TreeMap<Integer, String> files = new TreeMap<>();
            TreeMap<Integer, String> titles = new TreeMap<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Lines without '=' are skipped, such as the "[playlist]" header.
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are matched without case, so "File1" and "file1" are the same key.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                if (key.matches("file\\d+")) {
                    // A repeated number keeps the last value seen.
                    files.put(Integer.valueOf(key.substring(4)), value);
                }
                else if (key.matches("title\\d+")) {
                    titles.put(Integer.valueOf(key.substring(5)), value);
                }
            }
            List<AudioItem> entries = new ArrayList<>();
            // TreeMap walks numbers in ascending order, so File2 comes before File10; a title
            // whose number has no file is ignored.
            for (Integer number : files.keySet()) {
                entries.add(entry(base, files.get(number), titles.get(number), playlistTrack));
            }
            return entries;
        }

        /** A link track; without a title from the file, the last segment of its uri names it. */
        private static AudioItem entry(URL base, String location, String title, AudioItem playlistTrack)
                throws IOException {
            String uri = new URL(base, location).toString();
            if ((title == null) || title.isEmpty()) {
                String path = new URL(uri).getPath();
                title = path.substring(path.lastIndexOf('/') + 1);
            }
            // Each entry takes the playlist track's description, not one from the file.
            return new AudioItem(title, playlistTrack.description, uri, AudioItem.Type.LINK);
        }
    }

    // ================================
    // File storage
    // ================================

    /** Saves a playlist as JSON in the app's files, with the time of saving, and loads it back. */
    public static class PlaylistLoader {
        /**
         * Shared by PlaylistExpander and PlaylistLoader; PENDING is the start and DONE, FAILED and
         * CANCELLED are the end states.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen between the read steps of load.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none, and IOException when it
         * cannot be read or parsed. A cancelled loader reads nothing.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                // A missing file throws FileNotFoundException, which the IOException handler below
                // marks FAILED and rethrows.
                InputStream in = context.openFileInput(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    // Reading stops between lines on cancel; each line gets its '\n' back.
                    for (String line = reader.readLine(); (line != null) && !isCancelled(); line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                }
                finally {
                    reader.close();
                }
                // A cancel during reading returns without parsing, leaving any earlier playlist
                // and timestamp in place.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // Parsing counts as a build so prepareSync waits for it to finish.
                beginBuild();
                try {
                    // A file without timestamp throws JSONException here and the load fails.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
                finally {
                    endBuild();
                }
                // A cancel during parsing keeps state CANCELLED even though playlist and timestamp
                // were already replaced.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            }
            catch (JSONException exception) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, exception);
            }
            catch (IOException exception) {
                state = State.FAILED;
                throw exception;
            }
        }

        /** Writes the playlist with the time now as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or an earlier load.
            state = State.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                // The timestamp goes into the same object so load can read it from the top level.
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                // Updated only after the write has been closed without error.
                timestamp = now;
                state = State.DONE;
            }
            catch (JSONException exception) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, exception);
            }
            catch (IOException exception) {
                state = State.FAILED;
                throw exception;
            }
        }

        /** The loaded playlist, or null before a successful load. */
        public Playlist createPlaylist(Context context) {
            // The same instance on every call; context is not read.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
