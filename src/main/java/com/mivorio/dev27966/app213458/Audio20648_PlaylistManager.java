package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev27966.app213458.Playlist.PlaylistExpander;
import com.mivorio.dev27966.app213458.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background playlist manager (loads, expands and saves playlists in file storage).
 * Note that the loaded playlist is held as a static variable;
 * use getLoadedPlaylist to access it from outside of the class.
 */
public class Audio20648_PlaylistManager extends IntentService {
	
	/** Action for loading a playlist from file storage.
	 * Supply the following extras with the intent:
	 * PlaylistManager.extra.FILENAME, 
	 * PlaylistManager.extra.MAX_AGE_MILLISECS (defaults to 1 day) */
	public static final String ACTION_LOAD = "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.LOAD";
	
	/** Action for expanding a playlist after it was loaded.
	 * Supply the following extras with the intent:
	 * PlaylistManager.extra.FILES_RES_ID, 
	 * PlaylistManager.extra.TITLES_RES_ID, 
	 * PlaylistManager.extra.DESCRIPTIONS_RES_ID, 
	 * PlaylistManager.extra.TRACK_TYPES_RES_ID,
	 * optionally PlaylistManager.extra.FILENAME and
	 * PlaylistManager.extra.SAVE_AFTER_EXPANDING */
	public static final String ACTION_EXPAND = "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.EXPAND";
	
	/** Action for saving a loaded or expanded playlist to file storage.
	 * Supply the following extras with the intent:
	 * PlaylistManager.extra.FILENAME */
	public static final String ACTION_SAVE = "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.SAVE";
	
	/** Stops any active loading or expanding work and stops the service. */
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.CANCEL";

	/** Sent after a playlist was saved; carries the file name as an extra. */
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Sent after a playlist was loaded; carries the file name and the playlist ID as extras. */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Sent when loading finished without a playlist; carries the status and the file name as extras. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Sent when loading, expanding or saving failed or was cancelled;
	 * carries the status and, where known, the file name and the playlist ID. */
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.ERROR";

	/** The file name of the playlist that was JUST loaded, saved, attempted to be loaded, etc. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME";
	
	/** A unique ID of the playlist that was loaded or expanded and is now in memory
	 * (use getLoadedPlaylist to access that playlist, if necessary). */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.PLAYLIST_ID";

	/** The name of this playlist manager's status at the time of sending 
	 * a message to a receiver. */
	public static final String EXTRA_ERROR_STATUS = "com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS";
	
	/** The resource ID of a string array of files describing a playlist. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID";
	
	/** The resource ID of a string array of titles describing a playlist. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The resource ID of a string array of descriptions describing a playlist. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The resource ID of a string array of track types describing a playlist. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance and can be read through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager localBroadcastManager = null;
	private volatile PlaylistLoader storage = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
   /** Returns an intent that asks the playlist manager to load the given file. */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio20648_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero accepts stored playlist data of any age.
		intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);

		return intent;
	}

	/** Returns the prefix shared by this manager's action and broadcast names. */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.";
	}

	/** Maximum accepted age (in milliseconds) of a stored playlist; zero or less accepts any age. */
	public static final String EXTRA_MAX_AGE_MSEC = "com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** By default, consider cached playlist data up to one day old fresh enough. */
	public static final long MAX_AGE_MSEC_DEFAULT = 86400000; // 24 hours

	public Audio20648_PlaylistManager() {
		super("Audio20648_PlaylistManager");
	}
	
	/**
	 * Reads the last status stored by the playlist manager.
	 * @return the stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onCreate() {
        super.onCreate();
		// Broadcasts are sent from onHandleIntent, so the manager must exist before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onDestroy() {
		// A save in progress is deliberately left running when the service is destroyed; only
		// loading is cancelled.
		if (status != PlaylistStatus.SAVING &&
			storage != null &&
			(storage.isLoading() || storage.isSaving())) {
			storage.cancelState = PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, while onHandleIntent runs queued intents one at a
				// time on the worker thread; handling cancel here reaches work already in progress
				// instead of waiting behind it. The flag stays set for the life of this service
				// instance.
				cancelled = true;
				// Cancel whatever the worker thread is currently doing.
				if (storage != null) {
					storage.cancelState = PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE_MSEC,
						MAX_AGE_MSEC_DEFAULT);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMsec);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is discarded rather than published.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast a playlist loaded message, so that everything else that depend on this continues as usual.
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static is assigned before the broadcast so that receivers
							// calling getLoadedPlaylist already see the new playlist.
							loadedPlaylist = playlist;
							
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Local broadcasts reach only receivers registered in this process.
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else {
						// Tell receivers that no playlist was loaded, and why.
			        	final Intent bcastIntent = new Intent();
			        	bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
			        	// ERROR_LOADING. If storage failed without throwing, it is still LOADING.
			        	bcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
			        	bcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	localBroadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else {
					// A null or empty file name fails the load at once, without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // end ACTION_LOAD block
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static is copied to a local, so a concurrent setLoadedPlaylist cannot swap
				// the playlist partway through expanding.
				Playlist loadedPlaylist_ = loadedPlaylist;
				if (loadedPlaylist_ != null) {
					Playlist playlist = null;
					final String playlistId = loadedPlaylist_.id;
					
					// A missing ID defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A missing file name still passes this check. If saving was requested,
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean shouldSave =
						!"".equals(filename) && // an empty file name disables saving.
						intent.getBooleanExtra(EXTRA_SHOULD_SAVE, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist_.id);
						return;
					}
					else if (loadedPlaylist_ != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(
								loadedPlaylist_.id, loadedPlaylist_.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = loadedPlaylist_.description;
								expander.album = loadedPlaylist_.album;
								expander.author = loadedPlaylist_.author;
								expander.imageUrl = loadedPlaylist_.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast a playlist expanded message, so that everything else that depend on this continues as usual.
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Same order as in loading: publish the expanded playlist before
							// broadcasting its ID.
							loadedPlaylist = playlist;

							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expanding requires a playlist loaded first through ACTION_LOAD or
					// setLoadedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // end ACTION_EXPAND block
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // end ACTION_SAVE block
			else if (ACTION_CANCEL.equals(action)) {
				// Just ignore cancels here, they are handled in onStartCommand
			}
		}
	}

//-----------------------------------------------------------------------
// *
// *    H E L P E R   M E T H O D S
// *
//-----------------------------------------------------------------------
	
	/**
	 * Saves a playlist under the given file name and broadcasts the result.
	 * @param playlistToSave The playlist to save.
	 * @param customFilename The file name to save under.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String customFilename) {
		// A null playlist, or a null or empty file name, writes nothing and broadcasts
		// ERROR_SAVING.
		if (playlistToSave != null &&
			customFilename != null && !"".equals(customFilename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlistToSave);
			try {
				if (storage != null) {
					storage.save(this, customFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(customFilename);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(customFilename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(customFilename, null);
		}
	}

	/**
	 * The field serves this instance. The preference copy is what readStatus, isLoading, isSaving
	 * and isExpanding read, so it outlives the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFERENCE_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Stores a status in the shared preferences.
	 * @param key The preference (field) key to save.
	 * @param value The preference (field) value to save.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String reportFilename, final String reportPlaylistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
		if (reportFilename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, reportFilename);
		}
		if (reportPlaylistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, reportPlaylistId);
		}
		localBroadcastManager.sendBroadcast(bcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        Playlist playlist = null;
		storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before opening, so time spent in open does not add to the
                // file's age.
                long startLoadTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) { // skip reading if cancelled or failed
                    final long elapsedAge = startLoadTime - storage.timestamp;
                    // A max age of zero or less accepts any age. A timestamp in the future
                    // (negative elapsed age) counts as stale. With the default of 86400000, a file
                    // stamped 25 hours earlier gives an elapsed age of 90000000 and is refused.
                    if (maxAgeMsec > 0 && (elapsedAge < 0 || elapsedAge > maxAgeMsec)) {
                        // cached playlist file is too old to be used,
                        // refuse to load it (otherwise just use it)
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this manager is currently saving or expanding a playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this manager is currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio20648_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	private static final String EXTRA_SHOULD_SAVE = "com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

}
