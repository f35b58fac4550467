/*
 * Background intent service that loads a saved playlist, expands the current playlist from
 * string-array resources and saves it, one intent at a time on its worker thread. Results travel
 * as local broadcasts and through the static currentPlaylist, which a successful load or expand
 * replaces and a save reads. Each status change is also written to private preferences, so other
 * components can poll it through readStatus and the helpers built on it. A cancel intent is
 * handled in onStartCommand on the main thread, before queuing, and marks the loader and expander
 * so a running job can see it.
 */
package com.torneTo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596642_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; written by load, expand and setCurrentPlaylist,
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The last status set; it is sent as EXTRA_STATUS in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio596642_PlaylistManager() {
		super("Audio596642_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio596642_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio596642_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistLoader holds the saver, so it is left alone; otherwise a pending
		// or running load is marked cancelled, while a pending or running expander is cancelled in
		// any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because queued intents run one at a time, so a cancel queued behind a
			// running load would only reach onHandleIntent after that load ended.
			if (Audio596642_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist loadedPlaylist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra means one day; createLoadIntent passes 0, which turns the
			// age check off.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio596642_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast
			// that has no playlist id.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

				// A cancel seen after loading wins over any result, so the playlist is neither
				// stored in currentPlaylist nor broadcast.
				if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is set before the broadcast goes out, so receivers that call
					// getCurrentPlaylist see the new playlist.
					Audio596642_PlaylistManager.currentPlaylist = loadedPlaylist;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a failed load,
				// where status stays LOADING; receivers tell these apart by EXTRA_STATUS.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever currentPlaylist holds; when it is null, expansion fails
			// with ERROR_EXPANDING and a null playlist id.
			final Playlist loadedPlaylist = Audio596642_PlaylistManager.currentPlaylist;
			String loadedPlaylistId = null;

			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, loadedPlaylistId);
				return;
			}

			// Each resource id is 0 when its extra is missing.
			int fileListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist expandedPlaylist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs the flag and a filename that is not empty; a missing filename still passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, loadedPlaylistId);
				return;
			} else if (loadedPlaylist != null) {
				final Resources resources = this.getResources();

				if (resources != null) {
					// The expander starts from the current playlist's id and version and is given
					// its read, modified and updated dates.
					this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.version);

					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(fileListResourceId);
						String[] titles = resources.getStringArray(titleListResourceId);
						String[] descriptions = resources.getStringArray(descriptionListResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesListResourceId);

						this.playlistExpander.originalReadDate = loadedPlaylist.readDate;
						this.playlistExpander.filesLastModified = loadedPlaylist.filesLastModified;
						this.playlistExpander.lastUpdated = loadedPlaylist.lastUpdated;
						this.playlistExpander.filesLastRead = loadedPlaylist.filesLastRead;

						expandedPlaylist = this.playlistExpander.processPlaylist(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that reached the expander while it ran discards the result.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, loadedPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio596642_PlaylistManager.currentPlaylist = expandedPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread right after the broadcast, moving status
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, loadedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds when this intent runs; a null playlist or
			// filename ends in ERROR_SAVING.
			savePlaylist(Audio596642_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Stores a fresh loader in playlistLoader so a cancel or onDestroy can reach it. It returns a
	 * playlist only when the load neither failed nor was cancelled and the data is fresh;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before load, so age is measured from the start of loading.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAgeMilliSecs = now - playlistLoader.timestamp;

					// A max age of zero or less skips the check, and a future timestamp (negative
					// age) counts as stale; e.g. with the default 86,400,000 ms, a file stamped 25
					// hours ago is STALE and is not built.
					if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a loader wrapping the playlist, which replaces playlistLoader, and reports
	 * either SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted, so readStatus in another component reflects this service's
		// latest step, even after the service stops.
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_LOAD_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously; setStatus is only called from onHandleIntent and
				// its helpers, so this blocks the worker thread, not the UI.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_PLAYLIST_LOAD_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio596642_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio596642_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio596642_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
	 * check, so any saved playlist loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596642_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	// region Constants
	private static final String ACTION_PREFIX = "com.torneTo.myapp.Audio596642.PlaylistManager.";
	/**
	 * Extras use a prefix that differs from the one for actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.torneTo.myapp.PlaylistManager.extra.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREFS_PLAYLIST_LOAD_NAME = "com.torneTo.myapp.Audio596642.PlaylistManager";

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before it is
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	// endregion
}
