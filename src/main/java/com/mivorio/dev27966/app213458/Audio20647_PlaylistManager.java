package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An intent service to asynchronously load, expand or save a playlist.
 */
public class Audio20647_PlaylistManager extends IntentService {
	// Actions this IntentService can perform, e.g. ACTION_LOAD
	static final String ACTION_LOAD = "com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras for expanding the current playlist.
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions sent when a playlist is loaded, expanded or saved.
	// Broadcast if the playlist is done loading.
	public static final String BROADCAST_PLAYLIST_LOADED =
			Audio20647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Broadcast if the playlist wasn't loaded for any reason.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Audio20647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast if the playlist is done expanding.
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			Audio20647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Broadcast if the playlist is done saving.
	public static final String BROADCAST_PLAYLIST_SAVED =
			Audio20647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// Broadcast to notify that we got an error.
	public static final String BROADCAST_ERROR =
			Audio20647_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	private static final String PREFS_NAME =
			"com.mivorio.dev27966.app213458.Audio20647.PlaylistManager";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS";

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent to start loading a playlist.
	 *
	 * @param context the context to create the intent with.
	 * @param filename the filename of the playlist to load.
	 * @return an Intent that can be used to start this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio20647_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is. The 24-hour default applies only when
		// this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Audio20647_PlaylistManager() {
		super("Audio20647_PlaylistManager");
	}

	/**
	 * Tries to load a playlist and returns it or {@code null} on error.
	 *
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMilliSecs the maximum number of milliseconds to accept the playlist.
	 * @return {@code null} if there was a problem, if loading was cancelled or
	 * if the playlist is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Nothing loaded yet.
		Playlist p = null;
		// Create a new playlist loader.
		loader = new Playlist.PlaylistLoader();
		// Return null if we failed to create a loader.
		if (loader == null) {
			return null;
		}
		// FileNotFoundException is a subclass of IOException, so its catch must come first to
		// report NOT_FOUND rather than ERROR_LOADING.
		try {
			// Save the time we started.
			long startTime = System.currentTimeMillis();
			// Try to load the playlist.
			loader.load(this, filename);
			// Finish here if we were cancelled or failed.
			if (loader.isCancelled() || loader.hasFailed()) {
				// The status is left as the caller set it (LOADING). The caller then decides
				// between CANCELLED_LOADING and a NOT_LOADED broadcast.
				return null;
			}
			// Find out how old the loaded playlist is.
			long ageMilliSecs = startTime - loader.timestamp;
			// If it's stale then set the status to STALE and return null.
			if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Get the playlist from the loaded data.
			p = loader.getPlaylist(this);
			// Set the status to FRESH if there was no error.
			setStatus(PlaylistStatus.FRESH);
			// Pass the loaded playlist to AudioService.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			// Set the load status to NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Otherwise set the status to ERROR_LOADING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Get the current status of the playlist or {@link PlaylistStatus#UNKNOWN} if not set.
	 *
	 * @param context the context whose shared preferences are read.
	 * @return the status of the playlist or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// This only round-trips names written by persistStatus. Any other stored string makes
			// valueOf throw IllegalArgumentException.
			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Get the prefix used for this package's actions.
	 *
	 * @return the prefix used for this package's actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 *
	 * @param p the playlist to set.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Fail immediately if nothing to save.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			// A null or empty filename, or nothing to save, is reported as ERROR_SAVING without
			// touching the loader.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Update the status of the playlist.
		setStatus(PlaylistStatus.SAVING);
		// Create a new playlist loader to save the playlist.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		// Finish if we failed to create a playlist loader.
		if (loader == null) {
			return;
		}
		try {
			// Save the playlist.
			loader.save(this, filename);
			// Update the status of the playlist.
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist was saved.
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Otherwise set the status to ERROR_SAVING.
		}
		// This is reached only after an IOException, because a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the error.
		broadcastError(filename, null);
	}

	/**
	 * Update the current status of the playlist.
	 *
	 * @param status the status of the playlist.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store the new status in the shared preferences.
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Create an intent to notify that the playlist was saved.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Send the broadcast.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store a status string in the shared preferences.
	 *
	 * @param key the key to store the status string in.
	 * @param status the status of the playlist.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so getStatus from other
				// components sees the new status as soon as setStatus returns. A status such as
				// LOADING remains stored if the process ends mid-operation.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Create an intent to notify about the error with the current status.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the in-memory status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Send the broadcast.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the currently loaded playlist.
	 *
	 * @return the currently loaded playlist or {@code null} if no playlist was loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get whether the playlist is currently being expanded.
	 *
	 * @param context from which the shared preferences are queried.
	 * @return whether the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist is currently being loaded or expanded.
	 *
	 * @param context from which the shared preferences are queried.
	 * @return whether the playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist is currently being saved or expanded.
	 *
	 * @param context from which the shared preferences are queried.
	 * @return whether the playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Request cancellation of the loading process unless it's saving it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// A save in progress is not interrupted when the service is destroyed; only loading is
			// cancelled.
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		// Cancel the expanding process.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Return immediately if we got no intent to handle.
		if (intent == null) {
			return;
		}
		// Get the action to perform.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist p = null;
			// Set the load status to LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				p = loadPlaylist(filename, maxAgeMilliSecs);
			} else {
				// No filename to load from.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Broadcast the error.
				broadcastError(filename, null);
				return;
			}
			// Finish if the loading of the playlist was cancelled.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				// Cancellation takes priority over the result: even a successfully loaded playlist
				// is discarded and currentPlaylist keeps its old value. An expander cancelled
				// during an earlier EXPAND in this instance also counts.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Broadcast the error.
				broadcastError(filename, null);
			} else if (p == null) {
				// Create an intent to notify that the playlist wasn't loaded.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} else {
				// Send a broadcast with the loaded playlist.
				if (p != null) {
					// Create an intent to notify that the playlist was loaded.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced only on a successful, uncancelled
					// load.
					currentPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					// Send the broadcast.
					broadcastManager.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist p = null;
			// Set the status of the playlist.
			setStatus(PlaylistStatus.EXPANDING);
			// This local shadows the static field and holds the playlist from before expansion.
			// The static field is replaced by the expanded one below.
			Playlist currentPlaylist = Audio20647_PlaylistManager.currentPlaylist;
			// Fail if there is no playlist to expand.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured up front so that the error broadcasts below can name the
			// playlist.
			String playlistId = currentPlaylist.id;
			// A missing extra yields 0, which is not a valid resource id, so getStringArray throws
			// Resources.NotFoundException. Nothing here catches it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. savePlaylist then reports ERROR_SAVING and
			// broadcasts an error without a filename.
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel received before expansion starts skips the work entirely.
			if (cancelled) {
				// Update the status of the playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast the error.
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				// Expand the playlist if it's available.
				if (currentPlaylist != null) {
					// Get the local resources.
					Resources r = getResources();
					// Finish if we don't have the resources.
					if (r != null) {
						// Create a new expander for the currently loaded playlist.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);
						// Finish if we don't have an expander.
						if (expander != null) {
							// Get the files, titles, descriptions and track types for the playlist.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Copy the properties from the loaded
							// playlist to the expanded one.
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.album = currentPlaylist.album;
							expander.genre = currentPlaylist.genre;
							// Expand the playlist and build the result.
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Finish if the expanding of the playlist was cancelled.
			if (expander != null && expander.isCancelled()) {
				// Update the status of the playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast the error.
				broadcastError(null, playlistId);
				return;
			}
			if (p == null) {
				// Update the status of the playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast the error.
				broadcastError(null, playlistId);
			} else {
				// Update the status of the playlist.
				setStatus(PlaylistStatus.EXPANDED);
				// Notify AudioService that the playlist was expanded.
				AudioService.onPlaylistExpanded(p);
				// Send a broadcast with the expanded playlist.
				if (p != null) {
					// Create an intent to notify that the expanded playlist is ready.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before the broadcast is sent, so
					// receivers calling getCurrentPlaylist see it.
					Audio20647_PlaylistManager.currentPlaylist = p;
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					// Send the broadcast.
					broadcastManager.sendBroadcast(i);
				}
				// Save the playlist if it was expanded successfully and the save flag is set.
				if (save) {
					// Saving runs only after a successful expand and its broadcast. On success the
					// final stored status is SAVED, not EXPANDED.
					savePlaylist(p, filename);
				}
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// Update the status of the playlist.
			setStatus(PlaylistStatus.SAVING);
			// Get the filename.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves the static current playlist. A null playlist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancellation actions.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flag to cancel the loading or expanding of the playlist.
			cancelled = true;
			// Request cancellation of the loading process.
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			// Cancel the expanding process.
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even if intents are still queued.
			// onDestroy then also cancels the loader and expander.
			stopSelf();
		}
		// This runs on the main thread when the intent arrives, while onHandleIntent may still be
		// busy with an earlier intent on the worker thread. That is why cancellation is done here.
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
