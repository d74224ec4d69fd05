/*
 * Loads, expands and saves a single playlist, one request intent at a time on the IntentService
 * worker thread, and reports each outcome through in-process local broadcasts. The static
 * loadedPlaylist is what links the three actions: a successful load or expand stores it, and
 * expand and save take their input from it, so they need an earlier load or setLoadedPlaylist in
 * the same process. Each step goes through setStatus, which keeps the volatile field and a
 * SharedPreferences copy in step, and the static readers use that copy. A cancel intent is handled
 * on the main thread in onStartCommand, while a job runs, by flagging the shared loader and
 * expander.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio20644_PlaylistManager extends IntentService {

  /**
   * broadcastError and the not-loaded broadcast send this value, so setStatus must run before
   * them, as every path here does.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance; it is set only when a load or expand
   * succeeds, or through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread; nothing resets it,
   * so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Replaced at the start of every load and save so onStartCommand and onDestroy can reach the
   * loader that is currently running.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Every action name, broadcast name and the preferences file name are built from this prefix.
   */
  public static String getActionPrefix() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    String prefix = "com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.";
    return prefix;
  }

  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

  // Extras use the package prefix without the audio module name
  private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app213458.PlaylistManager.extra.";

  /**
   * This key is used for the load source, the save target after expanding, and the filename in
   * broadcasts.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Same key as EXTRA_FILENAME, so a save reads the same extra a load does.
   */
  private static final String EXTRA_DESTINATION_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * A value of 0 or below turns the staleness check in loadPlaylist off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * The regex removes only the trailing dot, so the file name is the prefix without its final '.'.
   */
  private static final String SHARED_PREFERENCES_PLAYLIST_MANAGER = getActionPrefix().replaceFirst("\\.$", "");
  private static final String SHARED_PREFERENCES_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

  public Audio20644_PlaylistManager() {
    super("Audio20644_PlaylistManager");
  }

  /**
   * Passes a max age of 0, so this load never reports STALE.
   */
  static Intent buildLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD);
    intent.setClass(context, Audio20644_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file. When the loader ends cancelled
   * or failed without throwing, the status is not changed and stays LOADING from the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;

    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
            long age = now - storage.timestamp;
            // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a
            // timestamp in the future (age below 0) is also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
              // That's too old!
              setStatus(PlaylistStatus.STALE);
            } else {
              // AudioService is told before onHandleIntent runs its cancel check and stores
              // loadedPlaylist.
              p = storage.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(p);
            }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch must come before IOException, because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }

  /**
   * A null list or a null or empty filename fails straight away with ERROR_SAVING.
   */
  private void savePlaylist(Playlist list, String fileName) {
    if (list == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      // SAVING is set before storage is replaced; onDestroy checks for this status and then leaves
      // a save running.
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(list);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }

  }
  
  /**
   * commit() writes synchronously, so readStatus in another component sees the value once this
   * returns.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    writeStatus(SHARED_PREFERENCES_PLAYLIST_MANAGER_STATUS_KEY, value);
  }

  private void broadcastSaved(String filename) {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  /**
   * The status name tells receivers which step failed; the filename and id are added only when
   * they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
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

  /**
   * Writes to the same preferences file and key that readStatus reads.
   */
  private void writeStatus(String name, PlaylistStatus status) {
    SharedPreferences p = getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(name, status.name());
        e.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on a string that is not
   * a constant name, but only enum names are ever written.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus val = PlaylistStatus.UNKNOWN;
    SharedPreferences p = context.getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
    if (p != null && p.contains(SHARED_PREFERENCES_PLAYLIST_MANAGER_STATUS_KEY)) {
      val = PlaylistStatus.valueOf(p.getString(SHARED_PREFERENCES_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return val;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These checks read the stored status, so a value written before the service or process ended
   * stays until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus val = readStatus(context);
    return val == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus val = readStatus(context);
    return val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus val = readStatus(context);
    return val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }


  /**
   * The broadcast manager has to exist before onHandleIntent can send anything.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a load that is still running, but not one while the status is SAVING, and cancels a
   * pending or running expansion.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
        storage != null &&
        (storage.isLoading() || storage.isSaving())) {
      storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();

  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel reaches the job that is
   * running now. The cancel intent is still passed to super, and onHandleIntent matches no branch
   * for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null) {
          storage.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Each action sets its starting status first, then ends with a success broadcast or
   * broadcastError.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      final Resources resources;
      final Playlist p;
      final String[] files;
      final String[] titles;
      final String[] descriptions;
      final String[] types;
      final String playlistId;
      String filename;
      final boolean saveAfterExpanding;


      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default is 24 hours, which is 86,400,000 ms and fits in an
        // int.
        long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          p = loadPlaylist(filename, age);
          // This also looks at an expander left over from an earlier expand on this instance.
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (p != null) {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = p;
              playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            } else {
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
              // loader failed or was cancelled without throwing.
              playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from the last successful load or expand.
        p = loadedPlaylist;
        int filesResId = 0;
        int titlesResId = 0;
        int descrResId = 0;
        int typesResId = 0;
        filename = null;
        Playlist result = null;

        if (p == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = p.id;

          // All four resource ids are required; an absent extra gives 0, and getStringArray cannot
          // resolve that id.
          filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string blocks the save here; a null filename passes this check, and
          // savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else if (p != null) {
            resources = getResources();
            if (resources != null) {
              // Kept in the field so that a cancel or onDestroy can stop it while it runs; the
              // playlist's own metadata is copied onto it.
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (expander != null) {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descrResId);
                types = resources.getStringArray(typesResId);

                expander.author = p.author;
                expander.imageUrl = p.imageUrl;
                expander.description = p.description;
                expander.link = p.link;

                result = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // A cancelled expander counts as cancelled even when it returned a result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (result != null) {
              // The order is: AudioService is told, then loadedPlaylist is replaced and broadcast,
              // then the optional save runs, so EXPANDED is broadcast before SAVED.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(result);
              if (result != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = result;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
              }
              if (saveAfterExpanding) {
                savePlaylist(result, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        p = loadedPlaylist;
        // This reads the same extra key as a load, so a load and a save intent use the same
        // filename field.
        filename = intent.getStringExtra(EXTRA_DESTINATION_FILENAME);
        savePlaylist(p, filename);
      }
    }
  }
}
