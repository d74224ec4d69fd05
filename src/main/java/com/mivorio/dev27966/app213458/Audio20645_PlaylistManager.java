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
import com.mivorio.dev27966.app213458.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread.
 * Outcomes are reported as intents with the ACTION_PLAYLIST_* and ACTION_ERROR actions. The latest
 * status is also kept in shared preferences for readStatus.
 */
public class Audio20645_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX =
			"com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev27966.app213458.PlaylistManager.";

	/**
	 * An intent action to load a playlist from the file named by {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * An intent action to save a playlist. You MUST supply the playlist by
	 * calling {@link #setCurrentPlaylist}.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * An intent action to cancel loading, saving or expanding a playlist.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * An intent action to expand a collapsed playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";


	/**
	 * An intent extra that specifies a filesResId to be used with {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * An intent extra that specifies a titlesResId to be used with {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * An intent extra that specifies a descriptionsResId to be used with {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * An intent extra that specifies a ResId to be used with {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * An intent extra that specifies a playlist ID to be used by another intent.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * An intent extra that specifies the name of a playlist file.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * An intent extra that carries the name of the current {@link PlaylistStatus}.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * An intent extra that specifies the maximum number of milliseconds since the playlist was
	 * last updated. If the playlist is older than the number specified, you'll receive an
	 * {@link #ACTION_PLAYLIST_NOT_LOADED} broadcast.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * An extra that indicates whether to save the expanded playlist once it's been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


	/**
	 * A default value for {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	private static final long DEFAULT_EXPIRY = 24 * 60 * 60 * 1000;	// 24 hours


	static Intent createLoadIntent(Context ctx, String loadFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio20645_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, loadFilename);
		// Zero turns off the age check in loadPlaylist, so intents built here accept a saved
		// playlist of any age. DEFAULT_EXPIRY applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	// broadcasts
	
	/**
	 * A broadcast action indicating that the playlist manager has loaded the playlist. The
	 * playlist is stored in {@link #getCurrentPlaylist()}.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast action indicating that the playlist manager was unable to load the playlist.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast action indicating that the playlist manager has saved the playlist.
	 */
	static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast action indicating that the playlist manager has expanded the playlist. The
	 * playlist is stored in {@link #getCurrentPlaylist()}.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast action indicating that the playlist manager experienced an error or was
	 * cancelled while loading, saving, or expanding the playlist. The status is sent in
	 * {@link #EXTRA_STATUS}.
	 */
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private static final String PREFS_ID =
			"com.mivorio.dev27966.app213458.Audio20645.PlaylistManager";

	private static final String PREFS_STATUS_KEY = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The status is persisted so these static checks work from other components without a service
	 * instance. valueOf throws IllegalArgumentException if the stored name no longer matches a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			value = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist currentPlaylist;
	
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;

	
	public Audio20645_PlaylistManager() {
		super("Audio20645_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is destroyed, a load is cancelled but a save in progress is not.
		// ACTION_CANCEL in onStartCommand cancels either.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isLoading() || storage.isSaving())) {
			// cancel load / save that is currently in progress
			storage.cancelState = CancelState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel expand that is currently in progress
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread. That is why cancel is handled here and why the fields it touches are
			// volatile. The intent is still passed to super below, and onHandleIntent then ignores
			// it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never cleared; it lasts for the life of this service instance.
				this.cancelled = true;
				
				if (storage != null) {
					storage.cancelState = CancelState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY);

					if (filename != null && !"".equals(filename)) {
						
						// load playlist
						Playlist playlist = loadPlaylist(filename, maxAge);

						// All three cancel sources are checked after loading, so a cancel that
						// arrives during the read reports CANCELLED_LOADING even when a playlist
						// came back.
						if (cancelled || (storage != null && storage.isCancelled())
								|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							onPlaylistLoaded(playlist, filename);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist left. That is STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING when opening failed without an
							// exception.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// A null or empty filename fails at once without touching storage.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					// the collapsed playlist that is to be expanded
					final Playlist collapsedPlaylist = currentPlaylist;

					if (collapsedPlaylist != null) {
						final String existingPlaylistId = collapsedPlaylist.id;
						
						Playlist playlist = null;
						// All four ids are needed. A missing extra gives 0, which is not a valid
						// resource id, so getStringArray below throws Resources.NotFoundException.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
						// Only an empty filename suppresses saving. A null one still reads the
						// flag, and savePlaylist then reports ERROR_SAVING.
						boolean saveAfterExpanding =
								(!"".equals(saveFilename)) ? intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, collapsedPlaylist.id);
							return;
						} else if (collapsedPlaylist != null) {
							String[] files, titles, descriptions, trackTypesStr;

							Resources res = getResources();
							
							if (res != null) {
								expander = new PlaylistExpander(collapsedPlaylist.id,
										collapsedPlaylist.title);

								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypesStr = res.getStringArray(trackTypesResId);
									
									PlaylistExpander playlistExpander = expander;
									playlistExpander.author = collapsedPlaylist.author;
									playlistExpander.album = collapsedPlaylist.album;
									playlistExpander.imageUrl = collapsedPlaylist.imageUrl;
									playlistExpander.protocol = collapsedPlaylist.protocol;
		
									playlist = playlistExpander.expand(files, titles, descriptions,
											trackTypesStr).build();
								}
							}
						}

						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, existingPlaylistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent finishedIntent = new Intent();
								finishedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist() get the expanded playlist.
								currentPlaylist = playlist;
								finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(finishedIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever setCurrentPlaylist last supplied. If nothing was supplied,
					// savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist,
							intent.getStringExtra(EXTRA_FILENAME));
				}
				else if (ACTION_CANCEL.equals(action)) {
					// already handled in onStartCommand
				}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Replaces the field so that ACTION_CANCEL and onDestroy reach the storage of this load.
		storage = new PlaylistLoader();
		
		if (storage != null) {
			
			final long startTime = System.currentTimeMillis();

			try {
				storage.load(this, filename);

				// only read the playlist if opening was neither cancelled nor failed
				if (!storage.isCancelled() && !storage.hasFailed()) {

					final long age = startTime - storage.timestamp;

					// A maxAge of zero or less turns off the age check, so any stored playlist is
					// read. Otherwise a negative age, from a timestamp later than startTime, also
					// counts as stale. Example: maxAge 86,400,000 (24 h) and a file stamped 25 h
					// earlier gives an age of 90,000,000, so the status becomes STALE and null is
					// returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename. Success returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			PlaylistLoader savePlaylistStorage = new PlaylistLoader(playlist);

			if (savePlaylistStorage != null) {
				// Stored in the field so that cancel and onDestroy can reach the save in progress.
				storage = savePlaylistStorage;
			} else {
				return;
			}

			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the persisted status is current before the
				// broadcast that usually follows setStatus.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS_KEY, status);
	}

	private void onPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent finishedIntent = new Intent();
			finishedIntent.setAction(ACTION_PLAYLIST_LOADED);
			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers reading getCurrentPlaylist() see this
			// playlist.
			currentPlaylist = playlist;
			finishedIntent.putExtra(EXTRA_FILENAME, filename);
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(finishedIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(ACTION_PLAYLIST_SAVED);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		finishedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(finishedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
