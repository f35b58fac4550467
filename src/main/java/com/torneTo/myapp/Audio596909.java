/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in a control bar with a seek bar, play/pause, previous/next, shuffle and
 * repeat. The playlist is either built directly from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio596909_PlaylistManager, whose results arrive as local broadcasts. The
 * tap paths hand the activity's playlist to the service before sending a play intent. onStart
 * binds the player and cache services and registers three receivers; onStop may save the playlist,
 * then unbinds and unregisters them. Context actions on a track show track info, share it, manage
 * its cached copy or set it as a system sound.
 */
package com.torneTo.myapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio596909 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them, so the two
     * values must stay distinct from each other and from ids the base class handles.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EVT_PREFIX = "Audio";
    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch colour, painted on the control bar background; onToolbarSwatchReady
     * leaves it unchanged when handed -1.
     */
    private int swatchColor;
    /**
     * Text last passed to the private setTitle overload. It is saved in the instance state,
     * restored in onCreate, and compared with R.string.no_track to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so each message sets the text of the same Toast object rather
     * than creating a new one.
     */
    private Toast toast = null;
    /**
     * Tint for icons and texts of enabled controls. applyThemeColors replaces this starting value
     * when a toolbar theme resolves or an explicit text colour is passed; otherwise the starting
     * value stays.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors first
     * copies activeColor into it and then derives it from the toolbar theme colour when that theme
     * resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected, while serviceBinding marks a bind request still
     * in flight. Together they keep onStart from binding twice and let onStop unbind even when the
     * connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the return value of bindService in onStart, before the connection callback runs,
     * and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Each of these four flags gates both the context menu entry and the matching branch of
     * onContextItemSelected, so turning one off hides and disables that action together.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false the item is
     * removed from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Taken from the binder's serviceRef when the connection arrives; null until then and again
     * after onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation; startCacheTask cancels it before starting another, and
     * onStop cancels it before the services it reads are unbound.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. The first of
     * onServiceConnected or updateAdapter that runs with both a playlist and a service consumes it
     * by resetting it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info text and scroll offset shown by the dialog. They live in fields and in the saved
     * state, so a recreated activity can show the dialog again with the same text and position.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu, saved as a parcelable
     * while non-null, and cleared when the result arrives, when the fetch fails or when the
     * waiting dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    BlinkTask pendingTask;
    /**
     * Uri of the last live stream whose metadata query reported no metadata. hasNewHtml compares
     * against it so the same stream is not queried again, and any non-empty result clears it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; then the playlist is
     * loaded or expanded asynchronously, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of onServiceConnected or updateAdapter that runs with a playlist and a
     * service starts track 0, provided no explicit autoPlayTrack index is pending.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction holds; showRefreshAction swaps its
     * action view for a spinner and hideRefreshAction removes it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can start the spinner once refreshItem is found. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by
     * cancelling, and saved so onCreate can tell that a dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager dialogTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved from AccentColors in onCreate while still -1; its label fills the share text when
     * no track description is available.
     */
    int accentColor = -1;
    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
     * waiting on a permission dialog or on the write-settings screen. Both return to -1 once the
     * request completes, is denied or is cancelled.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;
    /**
     * Reconciles this screen's playlist with the one the bound service already holds, then runs
     * any pending auto-play and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder is cast to ServiceBinder, so the service must return that type from
            // onBind; the AudioService taken from its serviceRef is null-checked before the
            // playlist work below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Only serviceBound is set here; serviceBinding stays as onStart left it, and onStop
            // clears both flags together.
            serviceBound = true;
            updatePlayerUi();
            // A service that is paused on this playlist resumes the blinking time display, which
            // updatePlayerUi does not start by itself.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused &&
                    blinker != null) {
                blinker.start();
            }

            // Nothing here runs until the activity has a playlist; for an expandable playlist that
            // arrives later, PlaylistManagerReceiver performs the same handover.
            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                // A service with no tracks takes this playlist outright, with player type 0 and
                // resume-on-load turned off, the same values the tap paths set before playing.
                if (service == null || service.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                } else {
                    // When the service already holds a playlist isSameAs this one, the activity
                    // adopts the service's instance so both share one current index and state, and
                    // the adapter is pointed at it too. A service playlist of another kind is left
                    // untouched.
                    if (playlist.isSameAs(service)) {
                        playlist = service;
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                }

                // Auto-play runs only after the reconciliation above, so the play intent uses the
                // list the service now holds. An explicit autoPlayTrack wins over the pending
                // track-0 request; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the resolved modes, read from stored preferences first and from the
            // playlist or service only when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };
    /**
     * Binds the cache that tracks downloaded copies of playlist tracks and starts the
     * reconciliation task once the cache is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache is pointed at the shared cache file name and then loads this screen's own
            // cache file, both before reconciliation starts.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadCache("Audio596909_cache.dat");
            // startCacheTask does nothing until a playlist also exists, so whichever of this
            // connection or updateAdapter runs second actually starts the reconciliation.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            dialogTask = null;
        }
    };
    /**
     * Blinks the current-time label while playback is paused: each tick flips its visibility, and
     * stopBlink shows the view again when it stops the blinker.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label; updatePlayerUi posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet; the bar receives -1 as
                // well while the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reposting only while isPlaying holds ends the loop on pause or stop; a Playing
                // state broadcast calls updatePlayerUi, which posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Tints the control bar. With -1 the colours come from the toolbar theme attribute and
     * activeColor becomes the icon colour for that theme; any other value is used directly as
     * activeColor. Example: onToolbarSwatchReady passing a text colour makes it the tint for play,
     * pause, prev, next, the title and both times, while shuffle and repeat start with the
     * inactive tint.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                baseColor = ThemeUtils.getThemeColor(this, themeId);
                activeColor = ThemeUtils.getIconColor(baseColor);
            }
        } else {
            activeColor = baseColor;
        }

        // inactiveColor starts as the active tint and is replaced only when the toolbar theme
        // resolves to a non-zero resource id.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemeColor(this, toolbarThemeId), activeColor);
        }

        ImageView icon = this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        icon = this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when a mode is on.
        icon = this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the screens that may act as parents, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The localized screen title and the fixed type "Audio" serve as analytics labels.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596909_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596909_activity_title);
        // The control bar is inflated from a ViewStub before the button lookups below; if
        // inflation returns no view the stub is hidden.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton btn;
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility on
        // every state change and looks them up only if these are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }


        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each control routes to onClick; views missing from the layout are skipped, so a layout
        // without some control still works.
        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        boolean wasShowingTrackInfo = false;
        // A fixed size tells RecyclerView that adapter changes do not alter its own size, so it
        // need not re-measure itself on each refresh.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AccentColors.getAccentColor(this);
        }

        // Restores the track info and toolbar state written by onSaveInstanceState; the keys must
        // match the ones written there, including "LastBad7Html" as spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // An info fetch still in progress when the activity was destroyed also sets
            // wasShowingTrackInfo, and pendingItem gets the saved item back.
            if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText goes through the private setTitle, which writes it to the track
            // title view as well.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a track to start once the service and the playlist are both ready;
        // -1 means none.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, no new request is sent and
        // the playlist arrives through PlaylistManagerReceiver.
        if (!Audio596909_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track type and file arrays; an expandable playlist is
            // requested from the manager, which loads the saved JSON file and answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596909_track_types, R.array.Audio596909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when the track info dialog was up or being fetched.
                long maxAge = !showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built synchronously from the resource arrays, so the adapter
                // is filled at once with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storagePath = "Audio596909/playlist_2";
                Playlist.PlaylistExpander result = builder.addTracks(this, R.array.Audio596909_track_files, R.array.Audio596909_track_titles, R.array.Audio596909_track_descriptions, R.array.Audio596909_track_types);
                result.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last choice.
                result.shuffleMode = this.getShuffleMode();
                result.repeatMode = this.getRepeatMode();
                result.ownerClassName = this.getClass().getName();
                playlist = result.build();
                this.updateAdapter();
            }
        } else {
            // Expandability is recomputed here only on a fresh start; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596909_track_types, R.array.Audio596909_track_files);
            }

            // An expansion already running shows the refresh spinner; the menu does not exist yet,
            // so this only sets startProgressWhenReady.
            if (Audio596909_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // rotation stays -1 when no default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects theme-derived colours; onToolbarSwatchReady may recolour the bar later with a
        // swatch text colour.
        this.applyThemeColors(-1);
    }

    /**
     * A swatch colour of -1 leaves the control bar background alone, but textColor is applied
     * either way; a textColor of -1 makes applyThemeColors fall back to the theme colours.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout ll = this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * Lower-cases EVT_PREFIX, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return EVT_PREFIX.toLowerCase() + "_event";
    }

    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // The binding flag keeps a second bindService from being issued while the first connection
        // is pending; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 reach the service through the bind intent.
            Intent intent = new Intent("com.torneTo.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torneTo.myapp.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, so the flag records
            // whether onStop must unbind.
            cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app's process reach them; each is created once per start and removed in
        // onStop.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.torneTo.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.torneTo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torneTo.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.torneTo.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.torneTo.myapp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.torneTo.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torneTo.myapp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once from whatever service is bound; if none is bound yet,
        // onServiceConnected repeats this call.
        this.updatePlayerUi();
    }

    /**
     * When an expandable playlist's screen is restarted, a manager status of EXPANDED triggers a
     * new expansion and SAVED reloads the file with a one-day max age; other statuses do nothing
     * here.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Audio596909_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }

    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list scroll position, the player state and the current index are stored on every pause,
     * so updateAdapter can restore the scroll on the next build.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding; expandPlaylist asks
        // it to save after expanding through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio596909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconciliation task holds this activity and reads both services, so it is cancelled
        // before they are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a bind request whose connection has not arrived yet, which still
        // has to be unbound.
        if (serviceBound || serviceBinding) {
            this.unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again later. With titleView null, updatePlayerUi may replace
        // the title with the service's text; with seekBar null, a queued progressUpdater run does
        // nothing.
        titleView = null;
        seekBar = null;
        // Removes any refresh spinner and clears startProgressWhenReady, so the next menu creation
        // does not restart it.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the service reference; the services were already
     * unbound and the receivers removed in onStop.
     */
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running; onCreate reads it back and counts it
        // as an open track info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing; otherwise no offset is
        // written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Builds a playlist without tracks carrying this screen's storage path, update mode and
     * current modes, hands it to the manager, and starts the EXPAND action with the resource array
     * ids and the JSON file name. The result arrives as PLAYLIST_EXPANDED or as an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torneTo.myapp.Audio596909.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596909_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.storagePath = "Audio596909/playlist_2";
        b.updateMode = Playlist.UpdateMode.AUTOMATIC;
        b.shuffleMode = this.getShuffleMode();
        b.repeatMode = this.getRepeatMode();
        b.ownerClassName = this.getClass().getName();
        Playlist expandingPlaylist = b.build();
        // The playlist goes through the manager's static setter, not the intent; the intent
        // carries only resource ids, the file name and the save flag.
        Audio596909_PlaylistManager.setPlaylist(expandingPlaylist);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596909_track_files);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596909_track_titles);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596909_track_descriptions);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596909_track_types);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.FILENAME", "Audio596909_playlist.json");
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        this.showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls swap its playlist in place, so the view
     * keeps the same adapter and listeners.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596909));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll stored by saveListPosition and starts cache reconciliation for
            // the new list.
            this.restoreListPosition();
            startCacheTask();
            if (playlist != null && audioService != null) {
                // Auto-play fires only when the service is stopped, or paused on another playlist;
                // a service playing, or paused on this same playlist, is left alone. Example:
                // service paused on this playlist with autoPlayTrack 3 plays nothing, yet the
                // index is still reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                } else {
                    // With nothing requested the method returns before clearing autoPlayPending.
                    return;
                }

                autoPlayPending = false;
            }

        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, even when nothing can be played yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // The service receives this playlist and a PLAY intent with the index; starting it as well
        // as binding it keeps it running on its own after the activity unbinds.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torneTo.myapp.extra.TRACK_INDEX", position);
            this.startService(intent);
            // titleView is dropped so the next updatePlayerUi takes the service's now-playing
            // text.
            titleView = null;
            // Without a connection the same intent is used to bind, and onServiceConnected
            // refreshes the controls once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat are stored in a separate named preferences file, unlike the list
     * position, which uses the activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.torneTo.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, then persists it; commit
     * writes before returning. The menu passes a null message, so only the repeat button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local list every time; choosing SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local list or
            // there is no local list; when the service holds this same just-shuffled instance,
            // hasSameOrder is true and it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The stored preference wins. The playlist and then the service are asked only when no
     * preferences object is available, and OFF is the last resort; since getStoredRepeatMode
     * defaults to OFF, a fresh install reports OFF whatever the playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored name is not a constant of
     * RepeatMode.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when absent.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItemPosition);
            }

        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, returned when no row is fully visible,
     * becomes 0. Also records the playlist's player state name and current index under playerState
     * and currentTrack.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for showRefreshAction, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        int itemId;
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry; below, any
                // repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeModeItem = shuffleModeMenu.findItem(itemId);
                if (shuffleModeModeItem != null) {
                    shuffleModeModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem repeatModeModeItem = repeatModeMenu.findItem(itemId);
                if (repeatModeModeItem != null) {
                    repeatModeModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track message and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh saves the scroll position, then expands the playlist again from its sources.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            // Repeat entries are handled only with a playlist; without one, result stays false and
            // the item goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text unless it is the
                // no-track placeholder, plus the uri of a link item; else a description of the
                // local current track; else a line built from the accent colour label. Example:
                // now-playing "Song A" on a link item with uri u gives listening_to("Song A")
                // followed by a space and u.
                String itemDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        itemDescription = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isLink()) {
                        if (itemDescription.length() > 0) {
                            itemDescription = itemDescription + " ";
                        }

                        itemDescription = itemDescription + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemDescription = this.describeItem(playlist.getCurrentItem());
                }

                if (itemDescription.length() == 0) {
                    itemDescription = this.getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, itemDescription);
                this.startActivity(share);
                result = true;
                break;
            // Shuffle entries leave result false, so the item is also passed to the base class.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the service's stop action; without a service nothing is sent, but the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when a service reference exists and holds a playlist isSameAs this one; most
     * control updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each item's id carries the track index and its group id the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. The info entry is added only when
     * the track exists, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the track is stored in pendingItem and the waiting dialog is shown; its
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingItem = track;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        } else {
            switch (groupId) {
                // Sound entries first need write-settings access; without it requestWriteSettings
                // opens the settings screen and onActivityResult resumes the request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share builds a plain-text send intent from describeItem; a missing playlist
                    // or track shows a toast instead and no activity is started.
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String itemDescription = this.describeItem(track);
                                if (itemDescription.length() == 0) {
                                    itemDescription = this.getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            this.startActivity(share);
                        }
                    }
                    break;
                default:
                    // Groups 11 to 19 act on cache and playback for the track whose index is the
                    // item id.
                    switch (groupId) {
                        // Download and play: a PLAY intent for this track is wrapped in an
                        // immutable PendingIntent and handed to the cache, together with a second
                        // PendingIntent carrying the manager's LOAD request. Tracks that are not
                        // cacheable and live streams are skipped.
                        case 11:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                    // Distinct request codes from RequestCodes.next keep the two
                                    // PendingIntents, and those from earlier taps, from being
                                    // matched as the same PendingIntent.
                                    int requestCode = RequestCodes.next();
                                    String title = track.title;
                                    Intent intent = new Intent("com.torneTo.myapp.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.torneTo.myapp.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.torneTo.myapp.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.torneTo.myapp.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    intent.putExtra("com.torneTo.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio596909_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.torneTo.myapp.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio596909_PlaylistManager.createLoadIntent(this, "Audio596909_playlist.json");
                                    int loadReqCode = RequestCodes.next();
                                    PendingIntent loadPi = PendingIntent.getService(this, loadReqCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                    intent.putExtra("com.torneTo.myapp.extra.PLAYLIST_LOAD_INTENT", loadPi);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                                    if (pendingIntent != null) {
                                        // With the cache service unbound, the same request goes
                                        // out as a DOWNLOAD intent with AUTOPLAY set.
                                        if (cacheService != null) {
                                            cacheService.startDownload(track.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.sampledev.myapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", track.uri);
                                            cacheIntent.putExtra("com.sampledev.myapp.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.sampledev.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(cacheIntent);
                                        }

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            return true;
                        // Download only, with the same cacheable and non-live checks and no
                        // autoplay.
                        case 12:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(track.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.sampledev.myapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.sampledev.myapp.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                    }
                                }
                            }

                            return true;
                        // Cancelling needs the bound cache service; while it is unbound the item
                        // is ignored but still reported as handled.
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    cacheService.cancelDownload(track.uri);
                                }
                            }

                            return true;
                        // Groups 14 and 15 both play the track.
                        case 14:
                            this.playTrackAt(trackIndex);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        case 15:
                            this.playTrackAt(trackIndex);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        // Pause and stop apply only when the service is on this playlist and this
                        // track is its current one.
                        case 16:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setResumeOnLoad(false);
                                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }

                            return true;
                        case 17:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setResumeOnLoad(false);
                                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }

                            return true;
                        // Restart from the beginning: the current track of the playing playlist is
                        // sought to 0 and its saved cache progress reset; for any other track only
                        // the saved progress is reset, which needs the cache service. Rows are
                        // redrawn only when something changed.
                        case 18:
                            if (audioService == null || playlist == null) {
                                return true;
                            }

                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setResumeOnLoad(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            return true;
                        // Deletes the cached copy, through the bound service or, while unbound,
                        // through a DELETE intent.
                        case 19:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCache(track.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.sampledev.myapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", track.uri);
                                        this.startService(cacheIntent);
                                    }
                                }
                            }

                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }

            // Reached after the sound and share groups break out of the switch.
            return true;
        }
    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE. When it is missing, a rationale
     * dialog or a direct request follows and onRequestPermissionsResult finishes the job; when
     * granted, the sound is set at once and the pending pair cleared. The group id doubles as the
     * permission request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionValue = trackIndex;
        // This storage check comes after the write-settings check in onContextItemSelected, so
        // both must pass before setAsSound runs.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because the dialog answers after this
                                // method has returned.
                                ActivityCompat.requestPermissions(Audio596909.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than the positive one drops the pending
                                // request.
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Group ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // onRequestPermissionsResult uses the same mapping.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener handles back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * grantResults can be empty when the permission request is interrupted, hence the length check
     * before index 0. The pending state is cleared for every request code, including codes passed
     * on to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The track index comes from pendingPermissionValue, stored when the request
                // began; a denial only clears it below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Explains, then opens the system write-settings screen with request code 50; onActivityResult
     * checks access again and continues with requestRingtonePermission using the stored pair.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionValue = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects this app on the write-settings screen.
                        i.setData(Uri.parse("package:com.torneTo.myapp"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Before API 23 (M) the permission is granted at install, so true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Posts to the handler created with the activity, so the dialog calls run on its looper
     * whichever thread delivers the result.
     */
    void prepareTrackInfo(final AudioItem item, final StreamInfo result) {
        // The fetch is over, so the pending pair is cleared at once and a later
        // onSaveInstanceState no longer saves it.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    // A new result starts at the top, and showingTrackInfo is set before
                    // showDialog so onPrepareDialog fills the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * False for null or for the uri that last reported no metadata. Example: after onNoMetadata
     * for uri X, a second info request for X skips the query and shows an empty result.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Empties the track info strings before a new result fills them. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Applies the track info strings to the dialog's views, if it was created, as onPrepareDialog shows them. */
    void bindTrackInfo() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
            titleText.setText(hasTitle ? trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // Heading, line and text are hidden together when the text is empty.
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int viewId : sections[i]) {
                View view = trackInfoView.findViewById(viewId);
                if (view != null) {
                    view.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            TextView text = trackInfoView.findViewById(sections[i][2]);
            if (shown && text != null) {
                text.setText(texts[i]);
            }
        }
    }

    /** A new result starts the track info dialog at the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not counted as open
                // afterwards.
                Dialog trackInfoDlg = (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return trackInfoDlg;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the wait cancels the running fetch and removes the dialog; with no
                // task running, the cancel changes nothing here.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface cancelDlg) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For the info dialog it copies the fields into the views; for the
     * waiting dialog it starts the fetch for pendingItem, so showing that dialog is what sends the
     * request.
     */
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is set; otherwise they keep their
            // previous text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The restore is posted to the scroll view's queue so it runs after this
                        // method returns, once the new description text is in place.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Captured in a local so the callbacks keep this item after pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried unless the same uri failed last time. A non-empty
                // result clears the failure mark, while onNoMetadata records the uri and shows an
                // empty result.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        BlinkTask.InfoTaskCallback infoCallback = new BlinkTask.InfoTaskCallback() {
                            public final void onInfoReady(StreamInfo result) {
                                if (result != null && result != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                }

                                prepareTrackInfo(item, result);
                            }

                            public final void onNoMetadata(String nonMetadataString) {
                                lastBadHtml = item.uri;
                                prepareTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(infoCallback);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        prepareTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-live tracks ignore the fetched result and pass an empty StreamInfo, so
                    // the dialog shows only the item's title and description.
                    BlinkTask.InfoTaskCallback infoCallback = new BlinkTask.InfoTaskCallback() {
                        public final void onInfoReady(StreamInfo result) {
                            prepareTrackInfo(item, StreamInfo.empty());
                        }

                        public final void onNoMetadata(String nonMetadataString) {
                            prepareTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    // Asset tracks are opened from the app's assets under the asset folder; an
                    // IOException clears the pending state and shows an error alert in place of
                    // the dialog.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        pendingTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            // A recreated screen may show this before its playlist is back; its
                            // playlists keep their assets in the default folder.
                            String libraryDir = playlist != null ? playlist.assetFolder : Playlist.DEFAULT_ASSET_FOLDER;
                            if (libraryDir != null && !"".equals(libraryDir)) {
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                assetPath = libraryDir + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFD = this.getAssets().openFd(assetPath);
                            assetInfoTask.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        AlertDialog.Builder alert = new AlertDialog.Builder(Audio596909.this);
                                        alert.setMessage(getString(R.string.get_track_info_dialog_title));
                                        alert.setTitle(item.title);
                                        alert.setPositiveButton(getString(R.string.get_track_info_dialog_button), null);
                                        alert.show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks hand their uri to LocalInfoTask.
                        LocalInfoTask localInfoTask = new LocalInfoTask(infoCallback);
                        pendingTask = localInfoTask;
                        localInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the waiting dialog is removed and a generic alert titled
                // with the track info label is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            AlertDialog.Builder alert = new AlertDialog.Builder(Audio596909.this);
                            alert.setMessage(getString(R.string.get_track_info_dialog_title));
                            alert.setTitle(getString(R.string.audio_context_menu_track_info));
                            alert.setPositiveButton(getString(R.string.get_track_info_dialog_button), null);
                            alert.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings; if access is now
     * granted and a request is stored, the storage permission check runs next, otherwise the
     * stored request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionValue != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionValue);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid track, not a live stream,
     * and for ringtones a phone radio. Only then does SetRingtoneService get the item, the asset
     * folder and the RingtoneManager type; each failing check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Throws for any type other than the three RingtoneManager sound types used here.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the title followed by artist, album and year in parentheses, with only the parts
     * present and comma-separated; with no title the uri alone is used. Example: title T, album A,
     * year 1999 and no artist give "T (A, 1999)". The result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }

                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                } else {
                    desc = title;
                }

                // Link items append their uri after a space, so shared text carries the address.
                if (item.isLink()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, desc);
    }

    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            // Play hands the activity's playlist to the service and plays its current index, or
            // index 0 without a playlist.
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torneTo.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torneTo.myapp.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (resId == R.id.prev) {
                // When the service is on this playlist it changes the track; otherwise only the
                // local current index moves and the rows are redrawn, with nothing played.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (resId == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (resId == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode in
                    // a toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else {
                    if (resId == R.id.indicator_repeat) {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                        // announced by a toast.
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }

                }
            }
        }
    }

    /**
     * Puts a ProgressBar into the refresh item; before onCreateOptionsMenu has found the item, it
     * records the request instead.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist the bar is
     * enabled and, once prepared, gets the duration, position, times and title; otherwise it is
     * disabled, reset to 0:00 with the no-track title, the blinker stopped and the rows redrawn.
     */
    private void updatePlayerUi() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached, the
                    // title is null or it is the placeholder, so other status or error text set
                    // meanwhile stays.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        this.setTitle(trackTitle);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only on this playlist, but the time
                // label follows a user drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager to load the saved JSON file with maxAgeMillis as its max age; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a new expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.torneTo.myapp.Audio596909.PlaylistManager.action.LOAD", null, this, Audio596909_PlaylistManager.class);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.FILENAME", "Audio596909_playlist.json");
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Passes the current playlist through the manager's static setter and starts SAVE; the
     * PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torneTo.myapp.Audio596909.PlaylistManager.action.SAVE", null, this, Audio596909_PlaylistManager.class);
        intent.putExtra("com.torneTo.myapp.PlaylistManager.extra.FILENAME", "Audio596909_playlist.json");
        Audio596909_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Shows pause instead of play only when the caller says playing and the service is on this
     * playlist; once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; other modes reset the drawable
     * and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while ALL_TRACKS keeps the plain drawable and
     * differs from OFF only by its active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * A private overload taking a String, so String arguments resolve here rather than to the
     * activity's title setter. It records statusText, which onSaveInstanceState saves and
     * updatePlayerUi compares, then writes the track title view.
     */
    private void setTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Stops the blinker only once the time view is known, and leaves that view visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Runs the cache reconciliation once both the cache service and a playlist are there. A run
     * still going is cancelled first.
     */
    private void startCacheTask() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Resolves url as a path under the cache directory; false while the cache service is unbound
     * or the url is null or empty.
     */
    private boolean isCachedFile(String url) {
        boolean cachedFile = false;
        if (cacheService != null && url != null && url.length() > 0) {
            File f = new File(cacheService.getCacheDirectory(), url);
            if (f.exists()) {
                cachedFile = true;
            }
        }

        return cachedFile;
    }

    /**
     * For a real StreamInfo the song title goes below the track title after a blank line, and a
     * five-line block of status, listeners, peak, maximum and bitrate fills the shoutcast section;
     * null or empty results keep only the title and description. Artist, album and year are always
     * emptied. Example: title Radio and song Tune give Radio, a blank line, then Tune.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo result) {
        if (result != null && result != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder shoutcastBuilder = new StringBuilder();
            // A status of 0 reads as offline; any other value as online.
            shoutcastBuilder.append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
            shoutcastBuilder.append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eol);
            shoutcastBuilder.append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
            shoutcastBuilder.append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(eol);
            shoutcastBuilder.append(this.getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = this.findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * When the service holds a different copy of the same playlist, the incoming list takes the
     * service's current track and player state, and the service then receives the incoming list. A
     * service playlist that is not isSameAs the incoming one leaves everything unchanged.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareSync();
                if (!serviceList.equalsPlaylist(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise that item is looked up in the incoming list, first
                    // as an item then by uri, giving -1 when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = playlist.indexOf(trackItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid for the incoming list leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the two lists already matched.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }

    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's one, a
     * missing saved copy triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useNewPlaylist;
            if ("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new list only
                // if it had none or was on the old one, so a service playing another playlist is
                // not taken over.
                useNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Current modes are read before the swap and reapplied, so the user's choice
                // survives the load.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist serviceList = Audio596909_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to its file right away.
                    savePlaylist();
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without the save, since expansion is
                // requested with SAVE_AFTER_EXPANDING.
                useNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist serviceList = Audio596909_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if (!"com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torneTo.myapp.Audio596909.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. ERROR_EXPANDING hides the spinner, load
                // and save errors change nothing, and valueOf throws for a status name not in
                // PlaylistStatus.
                String statusString = intent.getStringExtra("com.torneTo.myapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torneTo.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.torneTo.myapp.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts in the control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a service playing elsewhere does
            // not drive this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String text;

            if ("com.torneTo.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torneTo.myapp.extra.STATE");
                intent.getIntExtra("com.torneTo.myapp.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // Only a title other than the placeholder is blanked, so the no-track text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }

                }

                // Every state change redraws the rows so they can reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.torneTo.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.torneTo.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }

            } else if ("com.torneTo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.torneTo.myapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; while the service is stopped, new
                // text is blanked unless the current title is null or the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTitle(text);
            } else {
                // TRACK_CHANGED needs no handling; ERROR shows its message in the title when one
                // is given.
                if (!"com.torneTo.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.torneTo.myapp.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.torneTo.myapp.extra.ERROR_MESSAGE");
                        if (text != null) {
                            setTitle(text);
                        }
                    }
                }

            }
        }
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio596909 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // isCancelled is checked so a run cancelled by onStop or by a newer startCacheTask
            // does not redraw the list.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and download availability are sampled once per run, not per track.
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service, each track's cache entry is checked against disk and against
                    // the player's current item; without one, only the disk checks below run.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A track flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag; one in DOWNLOADED state without
                                // the flag gains it if the file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFile(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.state;
                                // Queued downloads resume when downloads are allowed; PLAYING or
                                // STREAMING marks on a track that is not the service's current one
                                // become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED; when
                            // it is neither playing nor paused the track is left as it is and not
                            // counted as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // checked against disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFile(cacheItem.filePath)) {
                                        // Flagged and present on disk: nothing to change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean through the raw AsyncTask; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
