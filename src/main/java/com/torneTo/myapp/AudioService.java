package com.torneTo.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Screens bind to it to read its state and
 * start it with the play, pause, stop, next and previous actions; every change is reported through
 * local broadcasts. All player work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.torneTo.myapp.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.torneTo.myapp.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.torneTo.myapp.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The running instance, for the playlist managers' static calls. */
    private static volatile WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /** Which kind of screen drives the player; sent back with every state change. */
    public int playerType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Set while a requested playlist load should play pendingTrackIndex once it arrives. */
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver loadFailureReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterLoadFailureReceiver();
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * The START action (used for binding) does nothing here; the other actions drive the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skipTo(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : null);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skipTo(playlist != null ? playlist.previous() : null);
            }
        }
        return START_NOT_STICKY;
    }

    // ================================
    // Calls from the playlist managers (any thread)
    // ================================

    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist delivered) {
        final AudioService service = runningService.get();
        if (service != null && delivered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(delivered);
                }
            });
        }
    }

    /**
     * A requested load plays its remembered track. Otherwise a non-empty playlist of the same id
     * replaces the held one, keeping the loaded track current in it.
     */
    private void adoptPlaylist(Playlist delivered) {
        if (resumeOnLoad && delivered.id != null && delivered.id.equals(pendingPlaylistId) &&
                delivered.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            clearPendingLoad();
            setPlaylist(delivered);
            delivered.setCurrentIndex(index);
            startItem(delivered.getItem(index));
        } else if (delivered.isSameAs(playlist) && delivered.size() > 0) {
            int index = delivered.indexOf(currentItem);
            if (index != -1) {
                delivered.setCurrentIndex(index);
            }
            setPlaylist(delivered);
        }
    }

    // ================================
    // Actions
    // ================================

    /**
     * A load intent for a playlist the service does not hold is sent first, and the track plays
     * once that playlist arrives. Without an index the current (or first) track is meant. The
     * track already loaded resumes when paused and goes on when playing or preparing.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(loadIntent, playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE));
            return;
        }

        if (playlist == null) {
            return;
        }

        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        if (player != null && state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }

        playlist.setCurrentIndex(index);
        // A track started in shuffle mode begins a new shuffled round, so every track follows once.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        startItem(item);
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * A manual step plays the new track while playing; when paused or stopped it only becomes
     * current, with nothing loaded. Null (no track to move to) changes nothing.
     */
    private void skipTo(AudioItem item) {
        if (item == null) {
            return;
        }

        if (state == State.Playing || state == State.Preparing) {
            startItem(item);
        } else {
            releasePlayer();
            currentItem = item;
            setNowPlayingText(describe(item));
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(State.Stopped);
        }
    }

    private void requestPlaylist(PendingIntent loadIntent, String playlistId, int index, String managerPrefix,
                                 String title) {
        resumeOnLoad = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (title != null) {
            setNowPlayingText(title);
        }

        listenForLoadFailure(managerPrefix);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingLoad();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * The manager named by the prefix reports a failed load as PLAYLIST_NOT_LOADED; the pending
     * track is then dropped.
     */
    private void listenForLoadFailure(String managerPrefix) {
        unregisterLoadFailureReceiver();
        if (managerPrefix == null) {
            return;
        }

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (resumeOnLoad) {
                    clearPendingLoad();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(loadFailureReceiver, filter);
    }

    private void unregisterLoadFailureReceiver() {
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    private void clearPendingLoad() {
        resumeOnLoad = false;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        unregisterLoadFailureReceiver();
    }

    // ================================
    // Player
    // ================================

    /**
     * Asset tracks are opened from the playlist's asset folder; links, live streams and local
     * files go to the player by uri.
     */
    private void startItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        setNowPlayingText(describe(item));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; at the end with nothing to
     * advance to, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : null;
        if (next != null) {
            startItem(next);
        } else {
            stop();
        }
    }

    /**
     * Returning true keeps the player from calling onCompletion after the error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        return true;
    }

    /**
     * Stopped is reported before the error, so the screen's title ends on the message.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_playing_track, describe(item)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static String describe(AudioItem item) {
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    // ================================
    // Broadcasts
    // ================================

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // ================================
    // State for bound clients
    // ================================

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist let go no longer plays; the one taken on carries the player's state.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * False cancels a requested load's pending track, so a choice made on the screen wins.
     */
    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
        if (!resumeOnLoad) {
            clearPendingLoad();
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Track length in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isLink();
    }

    /**
     * Seeks the prepared track and reports the new position.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
